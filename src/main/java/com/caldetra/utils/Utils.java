/*
 * Static helpers shared across the app. Map helpers build a static-map URL and a geo intent with
 * US number formatting. The date helpers convert between Calendar and strings in the EET time
 * zone, using the locale language PreferenceHelper derives from the app language. Other helpers
 * read a text asset, build a PushMessage from notification extras, drain an input stream, and test
 * biometric support through AndroidX BiometricManager.
 */
package com.caldetra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.biometric.BiometricManager;

import com.caldetra.Caldetra;
import com.caldetra.push.PushMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    /**
     * Numbers are formatted with a decimal point whatever the app language, as the URL needs them.
     */
    public static String getMapsUrl(double lat, double lng, int width, int height, int zoomLevel) {
        // %f prints six decimals, so lat 37.9 becomes "37.900000" in the center parameter.
        return new Formatter(new StringBuilder(), Locale.US).format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&sensor=false&key=YOUR_MAPS_API_KEY", lat, lng, zoomLevel, width, height).toString();
    }

    public static Intent getMapsIntent(double lat, double lng, String label) {

        // Same formatting as the static map URL, applied to the coordinates of the geo URI.
        String uri = new Formatter(new StringBuilder(), Locale.US).format(Locale.US, "geo:0,0?q=%f,%f(%s)", lat, lng, label).toString();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // The label is inserted as is inside the parentheses of the query, without escaping.
        intent.setData(Uri.parse(uri));

        return intent;
    }


    /**
     * Returns "" when calendar is null or formatting throws. Output is always in EET, whatever
     * time zone the calendar carries, and month and day names follow the "el" or "en" locale.
     */
    public static String stringFromDate(Calendar calendar, String format) {

        SimpleDateFormat sdf;
        String str = "";

        if (calendar != null) {
            try {
                sdf = new SimpleDateFormat(format, new Locale(Caldetra.preferenceHelper.getLocaleMatchedAppLanguage()));
                sdf.setTimeZone(TimeZone.getTimeZone("EET"));
                str = sdf.format(calendar.getTime());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return str;
    }

    /**
     * Never returns null: a null date or a parse failure yields the current time in EET instead of
     * an error, so callers cannot tell a failed parse from "now".
     */
    public static Calendar dateFromString(String date, String format) {

        SimpleDateFormat sdf;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("EET"));

        if (date != null)
            try {
                sdf = new SimpleDateFormat(format, new Locale(Caldetra.preferenceHelper.getLocaleMatchedAppLanguage()));
                sdf.setTimeZone(TimeZone.getTimeZone("EET"));
                // Parsing also uses EET, so a string without a zone is read as EET local time.
                calendar = Utils.calendarFromDate(sdf.parse(date));
            } catch (Exception ex) {
                ex.printStackTrace();
                calendar = Calendar.getInstance(TimeZone.getTimeZone("EET"));
            }

        return calendar;
    }

    /**
     * Lines are joined without separators, so an asset containing "a", a line break and "b" is
     * returned as "ab". Any failure returns null.
     */
    public static String getFileFromAssets(Context context, String fileName) {

        try {

            StringBuilder buf = new StringBuilder();
            InputStream json = context.getAssets().open(fileName);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();

            return buf.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Starts from a fresh EET calendar and replaces its instant, so only the zone comes from
     * getNow.
     */
    public static Calendar calendarFromDate(Date date) {
        Calendar calendar = getNow();
        calendar.setTimeInMillis(date.getTime());
        calendar.setTimeZone(TimeZone.getTimeZone("EET"));
        return calendar;
    }

    public static Calendar getNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("EET"));
    }

    /**
     * Builds a local PushMessage from notification extras under the keys Title, Body, Type, Link,
     * Action, Id and Date. Any exception, such as a missing stored profile or a missing Type,
     * makes it return null instead of a partial message.
     */
    public static PushMessage extractData(Bundle extras) {

        try {
            PushMessage push = new PushMessage();
            // A random UUID becomes the message id, so the same notification delivered twice gets
            // two ids.
            push.id = UUID.randomUUID().toString();
            push.userId = String.valueOf(Caldetra.preferenceHelper.getProfile().id);
            push.date = new Date();
            push.title = extras.getString("Title");
            push.message = extras.getString("Body");
            push.type = extras.getString("Type");

            // Only web-link and deep-link types read more fields; any other type keeps just title,
            // body and type.
            if (push.type.equalsIgnoreCase(PushMessage.TYPE_WEB_LINK)) {
                push.webLinkUrl = extras.getString("Link");
            } else if (push.type.equalsIgnoreCase(PushMessage.TYPE_DEEP_LINK)) {
                push.action = extras.getString("Action");

                // The Id extra goes to venueId or bookingId depending on the action; only the
                // venue-map action also reads Date.
                if (push.action.equalsIgnoreCase(PushMessage.ACTION_VENUE)) {
                    push.venueId = extras.getString("Id");
                } else if (push.action.equalsIgnoreCase(PushMessage.ACTION_VENUE_MAP)) {

                    push.venueId = extras.getString("Id");
                    push.bookableDate = extras.getString("Date");
                } else if (push.action.equalsIgnoreCase(PushMessage.ACTION_VIEW_BOOKING)) {
                    push.bookingId = extras.getString("Id");
                }
            }

            return push;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads until end of stream in 1024-byte chunks and returns every byte read; a 2500-byte
     * stream is copied as 1024, 1024 and 452 bytes. The stream is left open for the caller.
     */
    static byte[] consumeInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteChunk = new byte[1024];
        int len;
        while ((len = inputStream.read(byteChunk)) != -1) {
            baos.write(byteChunk, 0, len);
        }

        return baos.toByteArray();
    }

    /**
     * True only when the device reports no biometric hardware; other errors, such as nothing
     * enrolled, return false.
     */
    public static boolean deviceNotSupportingBiometric(Context context){
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when weak-class biometric authentication can be used right now, so hardware that
     * has nothing enrolled returns false.
     */
    public static boolean deviceHasBiometricEnabled(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            default:
                return false;
        }
    }
}

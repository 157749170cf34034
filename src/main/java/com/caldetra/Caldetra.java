/*
 * Sets up shared objects when the application process starts: a Gson instance that writes dates as
 * yyyy/MM/dd strings, a PreferenceHelper and a CaldetraClient built on that same Gson, and the
 * Joda-Time, analytics, Facebook event and Lingver locale libraries. The three public static
 * fields are assigned only in onCreate, so other code can read them only after the application has
 * been created. On first run the stored app language is seeded from the device locale before
 * Lingver reads it.
 */
package com.caldetra;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.caldetra.rest.CaldetraClient;
import com.caldetra.utils.PreferenceHelper;
import com.caldetra.utils.TrackingHelper;
import com.yariksoffice.lingver.Lingver;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

public class Caldetra extends StateAwareApplication {

    public static PreferenceHelper preferenceHelper;
    public static Gson gson;

    public static CaldetraClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the Joda-Time library on Android
        JodaTimeAndroid.init(this);
        TrackingHelper.initialize(getApplicationContext());
        FirebaseAnalytics.getInstance(this);

        // A new SimpleDateFormat is made on each call rather than shared, and Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale is; a null Date becomes JSON null.
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {

                    @Override
                    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {

                        return src == null ? null : new JsonPrimitive(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(src));
                    }
                })
                .setPrettyPrinting().create();

        // Must come after gson is built, since the helper takes it as an argument.
        preferenceHelper = new PreferenceHelper(this, gson);

        //initiate app language
        if (preferenceHelper.getAppLanguage() == null)
            preferenceHelper.setAppLanguage(getDeviceLanguage());

        client = new CaldetraClient(this, gson);

        AppEventsLogger.activateApp(this);

        // Runs after the language default above, so even a first launch passes a language derived
        // from a stored value.
        Lingver.init(this, preferenceHelper.getLocaleMatchedAppLanguage());
    }

    /**
     * Maps the device locale to one of two app codes: a language code containing "el" anywhere
     * gives "GR", for example "el" gives "GR", while "de" or "en" gives "EN".
     */
    private String getDeviceLanguage() {
        if (Locale.getDefault().getLanguage().toLowerCase().contains("el")) {
            return "GR";
        } else {
            return "EN";
        }
    }

    /**
     * Does nothing when the app returns to the foreground.
     */
    @Override
    public void didBecomeActive() {

    }
}

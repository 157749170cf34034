/*
 * Sends analytics to Firebase Analytics through a process-wide singleton: initialize(context) must
 * run once before getInstance() is used. Each public track method turns its arguments into
 * alternating key and value strings and passes them to trackEvent. trackEvent fills a Bundle from
 * those pairs, storing price and value as doubles and quantity as a long, adds a user_id taken
 * from the stored profile in Caldetra.preferenceHelper, and logs the event under the given name.
 */
package com.caldetra.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldetra.Caldetra;
import com.caldetra.rest.models.EventServiceData;
import com.caldetra.rest.models.ReservationAnalysis;

public class TrackingHelper {

    /**
     * Set once by initialize and never cleared.
     */
    private static TrackingHelper mInstance;
    private FirebaseAnalytics firebaseAnalytics;

    private TrackingHelper(Context context) {

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Collection is switched on explicitly every time the singleton is created.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored.
     */
    public static synchronized void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new TrackingHelper(context);
        }
    }

    /**
     * Throws IllegalStateException when initialize has not run yet.
     */
    public static synchronized TrackingHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException(TrackingHelper.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return mInstance;
    }

    public void trackScreen(Activity activity, String screenName) {
        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public void trackVenueViewDetails(String venueName, String venueId) {

        trackEvent(FirebaseAnalytics.Event.VIEW_ITEM, "venue_name", venueName, FirebaseAnalytics.Param.ITEM_ID, venueId);
    }

    public void trackRegisterEvent(String registerMethod, String email) {

        trackEvent(FirebaseAnalytics.Event.SIGN_UP, FirebaseAnalytics.Param.METHOD, registerMethod, "email", email);
    }

    public void trackLoginEvent(String loginMethod, String email) {

        trackEvent(FirebaseAnalytics.Event.LOGIN, FirebaseAnalytics.Param.METHOD, loginMethod, "email", email);
    }

    /**
     * data holds alternating keys and values: data[0] is a key, data[1] its value, and so on.
     */
    public void trackEvent(String event, String... data) {

        Bundle bundle = new Bundle();

        // With null or fewer than two entries no pairs are added, and the event carries only
        // user_id.
        if (data != null && data.length >= 2) {

            for (int i = 0; i < data.length; i += 2) {

                // Keys are matched ignoring case; the values arrive as strings and are parsed into
                // numbers so Firebase receives numeric price and value parameters.
                if (data[i].equalsIgnoreCase(FirebaseAnalytics.Param.PRICE) || data[i].equalsIgnoreCase(FirebaseAnalytics.Param.VALUE)) {

                    // Example: trackAddItem("p1", "V", 2.5) passes "2.5" for price, which is
                    // stored here as the double 2.5, while item id and venue_name stay strings.
                    bundle.putDouble(data[i], Double.valueOf(data[i + 1]));
                } else if (data[i].equalsIgnoreCase(FirebaseAnalytics.Param.QUANTITY)) {

                    // Example: trackAddService with quantity 3 passes "3", stored as the long 3.
                    bundle.putLong(data[i], Long.valueOf(data[i + 1]));
                } else {

                    bundle.putString(data[i], data[i + 1]);
                }

            }

        }

        // Added last, so a "user_id" pair passed in data is overwritten. The value is the profile
        // id as text, or "-1" when no profile or id is stored.
        bundle.putString("user_id", String.valueOf(Caldetra.preferenceHelper.getProfile() != null && Caldetra.preferenceHelper.getProfile().id != null ? Caldetra.preferenceHelper.getProfile().id : -1));

        firebaseAnalytics.logEvent(event, bundle);
    }

    public void trackStartCheckout(double value) {

        // The double is turned into text only so trackEvent can parse it back into a double value
        // parameter.
        trackEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, FirebaseAnalytics.Param.VALUE, String.valueOf(value));
    }

    public void trackAddItem(String productId, String venueName, double price) {

        trackEvent(FirebaseAnalytics.Event.ADD_TO_CART, FirebaseAnalytics.Param.ITEM_ID, productId, "venue_name", venueName, FirebaseAnalytics.Param.PRICE, String.valueOf(price));
    }

    public void trackRemoveItem(String productId, String venueName, double price) {

        trackEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, FirebaseAnalytics.Param.ITEM_ID, productId, "venue_name", venueName, FirebaseAnalytics.Param.PRICE, String.valueOf(price));
    }

    public void trackAddService(EventServiceData extraService, int quantity) {

        // Service id and price go through String.valueOf, so they are sent as text and parsed back
        // where needed.
        trackEvent(FirebaseAnalytics.Event.ADD_TO_CART, FirebaseAnalytics.Param.ITEM_ID, String.valueOf(extraService.id), FirebaseAnalytics.Param.PRICE, String.valueOf(extraService.itemPrice), FirebaseAnalytics.Param.QUANTITY, String.valueOf(quantity));
    }

    public void trackFinalPurchase(ReservationAnalysis reservationAnalysis) {

        // Currency is always sent as "EUR", and start_date and end_date both carry the same
        // eventDate.
        trackEvent(FirebaseAnalytics.Event.PURCHASE,
                FirebaseAnalytics.Param.VALUE, String.valueOf(reservationAnalysis.totalPrice),
                FirebaseAnalytics.Param.CURRENCY, "EUR",
                "venue_name", reservationAnalysis.venueName,
                "venue_id", String.valueOf(reservationAnalysis.venueId),
                "cc_amount", String.valueOf(reservationAnalysis.amountFromCredit),
                "amount_charged", String.valueOf(reservationAnalysis.amountCharged),
                "ref_number", reservationAnalysis.referenceNumber,
                "start_date", reservationAnalysis.eventDate,
                "end_date", reservationAnalysis.eventDate);
    }

    public void trackTDSWebViewEvent(ReservationAnalysis reservationAnalysis) {

        // Same parameters as the purchase event except ref_number, under a custom event name.
        trackEvent("tds_web_view",
                FirebaseAnalytics.Param.VALUE, String.valueOf(reservationAnalysis.totalPrice),
                FirebaseAnalytics.Param.CURRENCY, "EUR",
                "venue_name", reservationAnalysis.venueName,
                "venue_id", String.valueOf(reservationAnalysis.venueId),
                "cc_amount", String.valueOf(reservationAnalysis.amountFromCredit),
                "amount_charged", String.valueOf(reservationAnalysis.amountCharged),
                "start_date", reservationAnalysis.eventDate,
                "end_date", reservationAnalysis.eventDate);
    }

    public void trackTDSResponseEvent(boolean success, String mdStatus, String mdErrorMessage, String xid){

        // The success flag is sent as the text "true" or "false", not as a number.
        trackEvent("tds_response",
                "success", String.valueOf(success),
                "md_status", mdStatus,
                "md_error_msg", mdErrorMessage,
                "xid", xid);
    }

    public void trackRefund(String purchaseId) {
        trackEvent(FirebaseAnalytics.Event.REFUND, FirebaseAnalytics.Param.TRANSACTION_ID, purchaseId);
    }

    public void trackAddTime() {

        // The cast makes data itself null rather than an array holding one null, so only user_id
        // is sent.
        trackEvent("add_time", (String[]) null);
    }

    /**
     * Empty body: calling it records nothing.
     */
    public void onPageEnd(String pageName) {
    }
}

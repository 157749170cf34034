/*
 * Tests how the push service shows and stores incoming messages, and where their notifications
 * lead. Each test builds a RemoteMessage from a Bundle and passes it straight to onMessageReceived
 * of a service set up by Robolectric. It then reads the notification manager shadow and the
 * notifications list kept in the preference helper. Messages that lead somewhere, such as a deep
 * link or a web link, are stored. A simple message is only shown, and it takes the place of the
 * earlier notification.
 */
package com.caldetra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.activities.BookingActivity;
import com.caldetra.activities.BookingsListActivity;
import com.caldetra.activities.NotificationsActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.push.CaldetraFirebaseMessagingService;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.models.ReservationAnalysis;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as FCM hands them to the app while it runs: a notification part (title and body)
 * and the data that the backend adds.
 */
public class CaldetraFirebaseMessagingServiceTest extends AppTestBase {

    /** A message with a notification part and the data given as keys and values. */
    private static RemoteMessage message(String title, String body, String... data) {
        // The data pairs are read two at a time as key then value. For example, ("Type", "Simple")
        // puts Type=Simple. An odd count makes data[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        Bundle fcm = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            fcm.putString(data[i], data[i + 1]);
        }
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", title);
        fcm.putString("gcm.n.body", body);
        return new RemoteMessage(fcm);
    }

    /**
     * Asserts that exactly one notification is posted and returns the one with id 100. Every
     * message in these tests is therefore expected to post under that same id.
     */
    private static Notification shown() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(100);
    }

    @Test
    public void pushAboutABookingIsShownKeptAndOpensTheBooking() throws Exception {
        loggedInUser();
        Bundle checkout = BookingActivityTest.book(26, "10:00");
        String reference = ((ReservationAnalysis) checkout.getSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS)).referenceNumber;
        // The deep link names the booking screen and carries the booking id that the checkout
        // bundle returned.
        RemoteMessage push = message("Your booking", "See you at Blue Bay Beach", "Type", "DeepLink", "Action", "BookingView",
                "Id", String.valueOf(checkout.getInt(VenuesListActivity.EXTRA_BOOKING_ID)));
        CaldetraFirebaseMessagingService service = Robolectric.setupService(CaldetraFirebaseMessagingService.class);
        service.onMessageReceived(push);

        Notification notification = shown();
        assertEquals("Your booking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at Blue Bay Beach", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<PushMessage> stored = Caldetra.preferenceHelper.getNotifications();
        assertEquals(1, stored.size());
        assertEquals("Your booking", stored.get(0).title);

        // The notification opens the notifications, whose message opens the booking.
        Activity notifications = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        ListView list = notifications.findViewById(R.id.list);
        // Taps the stored message in row 0 of the notifications screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // The deep link goes through the venues screen, then the bookings list, then the booking,
        // each started by the one before.
        Activity venues = next(notifications);
        assertTrue(venues instanceof VenuesListActivity);
        Activity bookings = next(venues);
        assertTrue(bookings instanceof BookingsListActivity);
        Activity booking = next(bookings);
        assertTrue(booking instanceof BookingActivity);
        assertEquals(reference, ((TextView) booking.findViewById(R.id.reservation_code)).getText().toString());
        // Opening the booking clears the push id the deep link was following.
        assertNull(Caldetra.preferenceHelper.getActivePushId());

        // A simple message is shown in place of the last one and not kept.
        service.onMessageReceived(message("Sunny day", "Come to the beach", "Type", "Simple"));
        assertEquals("Sunny day", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The simple message replaced the posted notification but was not kept, so the stored list
        // still holds only the booking message.
        assertEquals(1, Caldetra.preferenceHelper.getNotifications().size());

        // A data-only message, its title and body in the data, is shown and kept too.
        Bundle data = new Bundle();
        // The data has no notification keys, so its title and body come from the "Title" and
        // "Body" entries.
        for (String[] entry : new String[][] {{"Title", "Offer"}, {"Body", "Half price today"}, {"Type", "WebLink"}, {"Link", "https://bluebay.example/offer"}}) {
            data.putString(entry[0], entry[1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("Offer", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The web link message is stored after the booking message, so it sits at index 1.
        assertEquals("https://bluebay.example/offer", Caldetra.preferenceHelper.getNotifications().get(1).webLinkUrl);
    }
}

/*
 * Checks the notifications screen under Robolectric by storing pushes directly in the preference
 * store and then driving the screens that read them. push builds a message bundle, receive parses
 * it with Utils.extractData and appends it to the stored list, and text reads a label from a row
 * view. The first test goes from the venues list through the drawer into the notifications, opens
 * one message, and follows the returned intent back to the list, which then opens that message's
 * link. The second test checks the text shown when nothing is stored. Each test first calls the
 * inherited loggedInUser.
 */
package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.activities.NotificationsActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.push.PushMessage;
import com.caldetra.utils.Utils;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsActivityTest extends AppTestBase {

    /**
     * Stores a received push as the messaging service does: parsed by Utils.extractData and
     * appended to the stored list.
     */
    private static void receive(Bundle push) {
        // The whole list is read, appended to and written back, so stored entries keep arrival
        // order: the first push received is index 0 in storage.
        ArrayList<PushMessage> notifications = Caldetra.preferenceHelper.getNotifications();
        notifications.add(Utils.extractData(push));
        Caldetra.preferenceHelper.setNotifications(notifications);
    }

    /**
     * Sets only the three common keys; callers add Link for a WebLink push, or Action and Id for a
     * DeepLink push, before calling receive.
     */
    private static Bundle push(String title, String body, String type) {
        Bundle push = new Bundle();
        push.putString("Title", title);
        push.putString("Body", body);
        push.putString("Type", type);
        return push;
    }

    /**
     * The cast throws if the id names anything other than a TextView inside the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredMessagesNewestFirstAndOneOpensItsLink() throws Exception {
        loggedInUser();
        Bundle web = push("Offer", "Sunbeds at half price", "WebLink");
        web.putString("Link", "https://bluebay.example/offer");
        // Stored first, so the web offer is index 0 of the stored list.
        receive(web);
        Bundle deep = push("New beach", "Golden Sands Club is open", "DeepLink");
        deep.putString("Action", "Venue");
        deep.putString("Id", "2");
        // Stored second, so the deep link is index 1 of the stored list.
        receive(deep);

        // setup() runs create, start and resume, so the list is in front before its drawer item is
        // clicked.
        ActivityController<VenuesListActivity> venues = Robolectric.buildActivity(VenuesListActivity.class, new Intent()).setup();
        final VenuesListActivity list = venues.get();
        // With no active push the list opens nothing by itself once it has loaded.
        assertNull(Screens.nextWithin(list, 1000));
        list.findViewById(R.id.nav_drawer_notifications).performClick();
        Activity notifications = next(list);
        assertTrue(notifications instanceof NotificationsActivity);
        // The list is paused and stopped because the notifications screen now covers it; restart()
        // below needs it stopped.
        venues.pause().stop();

        ListView listView = (ListView) notifications.findViewById(R.id.list);
        // Rows appear newest first, the reverse of storage order: the deep link, stored second, is
        // row 0, and the web offer, stored first, is row 1.
        assertEquals(2, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("New beach", text(first, R.id.notification_title));
        assertEquals("Golden Sands Club is open", text(first, R.id.notification_message));
        View second = listView.getAdapter().getView(1, null, listView);
        assertEquals("Offer", text(second, R.id.notification_title));
        assertEquals("Sunbeds at half price", text(second, R.id.notification_message));
        // The empty-list text is hidden once any row exists.
        assertEquals(View.GONE, notifications.findViewById(R.id.notifications_empty_tv).getVisibility());

        // Clicking row 1 (the web offer) must set the active push to stored entry 0, because the
        // display order reverses the storage order.
        listView.performItemClick(second, 1, listView.getAdapter().getItemId(1));
        assertEquals(Caldetra.preferenceHelper.getNotifications().get(0).id, Caldetra.preferenceHelper.getActivePushId());
        assertTrue(notifications.isFinishing());
        Intent back = shadowOf(notifications).getNextStartedActivity();
        assertEquals(VenuesListActivity.class.getName(), back.getComponent().getClassName());
        // Masking with the two flags checks that both are set and still lets the intent carry
        // other flags.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, back.getFlags() & flags);

        // The system hands the intent to the venues list below, which comes back to the front.
        venues.restart().newIntent(back).resume();
        // Once the new intent reaches the list, the list opens the active push's link itself.
        Activity page = next(list);
        assertTrue(page instanceof FinestWebViewActivity);
        assertEquals("https://bluebay.example/offer", page.getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));
        // Opening the link consumes the active push, so the same link is not opened again.
        assertNull(Caldetra.preferenceHelper.getActivePushId());
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        loggedInUser();
        // Nothing was received in this test, so the stored list is empty when the screen starts.
        NotificationsActivity notifications = launch(NotificationsActivity.class, null);
        assertEquals(0, ((ListView) notifications.findViewById(R.id.list)).getAdapter().getCount());
        TextView empty = (TextView) notifications.findViewById(R.id.notifications_empty_tv);
        // With zero rows the empty-state text is shown in place of the list.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You have no notifications yet.", empty.getText().toString());
    }
}

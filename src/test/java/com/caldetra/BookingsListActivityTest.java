/*
 * Tests for the bookings list opened from the drawer: cancelling a booking into credits, and
 * gifting a booking to another user. Each test first makes bookings through the booking helpers of
 * the booking screen tests, then walks the screens the way a user would. The walk goes from the
 * drawer to the list, taps a row to open the booking, and takes the dialogs or the gift screen
 * from there. The private helpers share one pattern: find the list view, build a row through its
 * adapter, and click it so that the next started activity can be picked up.
 */
package com.caldetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.activities.BookingActivity;
import com.caldetra.activities.BookingsListActivity;
import com.caldetra.activities.CreditsActivity;
import com.caldetra.activities.GiftBookingActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingsListActivityTest extends AppTestBase {

    /**
     * Reaches the list only through the drawer of the venues screen, so the drawer wiring is
     * covered by every test that calls this.
     */
    private static BookingsListActivity openFromDrawer() throws Exception {
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        venues.findViewById(R.id.nav_drawer_bookings).performClick();
        return (BookingsListActivity) next(venues);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view straight from the adapter rather than reading the one on screen, so
     * its text reflects the adapter data at the moment of the call.
     */
    private static View row(Activity list, int position) {
        ListView listView = list.findViewById(R.id.list);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static Activity tapRow(Activity list, int position) throws Exception {
        ListView listView = list.findViewById(R.id.list);
        // The click passes the built row, its position and the adapter's item id, which are the
        // same three values a real tap would hand to the list's item click listener.
        listView.performItemClick(row(list, position), position, listView.getAdapter().getItemId(position));
        return next(list);
    }

    private static String reference(Bundle checkout) {
        return ((ReservationAnalysis) checkout.getSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS)).referenceNumber;
    }

    /**
     * Weekend days cost 14 and other days 10. For example, a booking on a Saturday gives 14 and
     * one on a Wednesday gives 10.
     */
    private static int sunbedPrice(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY ? 14 : 10;
    }

    @Test
    public void bookingOpenedFromTheListIsCancelledIntoCredits() throws Exception {
        loggedInUser();
        // The first booking is for day 22 at 09:15 and the second for day 23 at 08:00. The
        // assertions below expect the second one in row 0 and the first one in row 1.
        Bundle first = BookingActivityTest.book(22, "09:15");
        BookingActivityTest.book(23, "08:00");

        BookingsListActivity list = openFromDrawer();
        assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("Blue Bay Beach", text(newest, R.id.venue));
        LocalDate day = BookingActivityTest.day(23);
        // The row date is the day name, day of month, short month and year in English, followed by
        // " | 08:00" for the booking time.
        assertEquals(day.format(DateTimeFormatter.ofPattern("EEEE d, MMM yyyy", Locale.ENGLISH)) + " | 08:00", text(newest, R.id.date));
        assertEquals("Active", text(newest, R.id.status));

        Activity booking = tapRow(list, 1);
        assertTrue(booking instanceof BookingActivity);
        View screen = booking.getWindow().getDecorView();
        assertEquals(reference(first), text(screen, R.id.reservation_code));
        assertEquals("09:15", text(screen, R.id.time));
        // An active booking opened from the list has its action button hidden, while the cancel
        // button stays available.
        assertEquals(View.GONE, booking.findViewById(R.id.action).getVisibility());
        booking.findViewById(R.id.cancel).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(booking.getString(R.string.Cancel_Reservation), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The result dialog appears only after the cancel is handled, so the test waits until the
        // latest dialog is a different object from the prompt.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(booking.getString(R.string.Booking_cancelled_transferred_to_credits), shadowOf(done).getMessage().toString());
        // Once the booking is cancelled, the cancel button is hidden so the booking cannot be
        // cancelled twice.
        assertEquals(View.GONE, booking.findViewById(R.id.cancel).getVisibility());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity credits = next(booking);
        assertTrue(credits instanceof CreditsActivity);
        final View shown = credits.getWindow().getDecorView();
        // The credits text starts empty and is filled later, so the test waits for it before
        // comparing.
        until(() -> !text(shown, R.id.credits).isEmpty());
        // The expected balance is 50 less the refunded price subtracted. For example, a Wednesday
        // booking expects "40" and a Saturday booking expects "36".
        assertEquals(String.valueOf(50 - sunbedPrice(day)), text(shown, R.id.credits));

        // A fresh list from the drawer still shows the cancelled booking in row 1, now marked as
        // cancelled.
        assertEquals("Cancelled", text(row(openFromDrawer(), 1), R.id.status));
    }

    /**
     * Sends the booking from the gift screen that its booking screen opens, recreated first (as
     * after a change of settings) when asked.
     */
    private static GiftBookingActivity giftTo(Activity booking, String email, boolean recreated) {
        booking.findViewById(R.id.gift).performClick();
        // The gift screen is built by hand from the intent the booking screen started, because the
        // test needs its controller to recreate it.
        Intent intent = shadowOf(booking).getNextStartedActivity();
        ActivityController<GiftBookingActivity> screen = Robolectric.buildActivity(GiftBookingActivity.class, intent).setup();
        // When recreated is true, the fields are filled on the new instance that recreate()
        // produced, so sending also works after a rebuild.
        GiftBookingActivity gift = (recreated ? screen.recreate() : screen).get();
        ((EditText) gift.findViewById(R.id.email)).setText(email);
        ((EditText) gift.findViewById(R.id.message)).setText("Enjoy the sun");
        gift.findViewById(R.id.sendGiftButton).performClick();
        return gift;
    }

    @Test
    public void giftedBookingIsTheRecipientsNow() throws Exception {
        loggedInUser();
        String reference = reference(BookingActivityTest.book(24, "11:00"));
        String friend = registeredEmail();
        Activity booking = tapRow(openFromDrawer(), 0);
        final GiftBookingActivity gift = giftTo(booking, friend, true);
        // Sending finishes the gift screen once the request is answered. The test waits for that,
        // then checks the result code.
        until(gift::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gift).getResultCode());
        // Hands the gift screen's OK result back to the booking screen, which finishes on it.
        shadowOf(booking).receiveResult(gift.getIntent(), Activity.RESULT_OK, null);
        assertTrue(booking.isFinishing());
        assertTrue(lastMessageTo(friend).body.contains(reference));
        assertTrue(lastMessageTo(friend).body.contains("Enjoy the sun"));

        // The sender's list is now empty, and its empty view shows.
        assertEquals(View.VISIBLE, openFromDrawer().findViewById(R.id.booking_empty_tv).getVisibility());
        final CaldetraRequest<User> login = new CaldetraRequest<>();
        login.data = User.forLogin(friend, PASSWORD);
        // Logs in as the recipient by saving the user that the login call returns. The bookings
        // list read next then belongs to that user.
        Caldetra.preferenceHelper.saveUser(answer((ServiceListener<User> l) -> UserService.login(1, login, l)).data);
        Activity received = tapRow(openFromDrawer(), 0);
        assertEquals(reference, text(received.getWindow().getDecorView(), R.id.reservation_code));
    }

    @Test
    public void giftToAWrongAddressIsRefused() throws Exception {
        loggedInUser();
        BookingActivityTest.book(25, "12:00");
        Activity booking = tapRow(openFromDrawer(), 0);

        // A malformed address is flagged on the field, and the screen stays open without
        // finishing.
        GiftBookingActivity invalid = giftTo(booking, "not-an-email", false);
        assertNotNull(((EditText) invalid.findViewById(R.id.email)).getError());
        assertFalse(invalid.isFinishing());

        // A well-formed address from newEmail is still refused. The screen closes with
        // RESULT_CANCELED and a generic error toast is shown.
        final GiftBookingActivity unknown = giftTo(booking, newEmail(), false);
        until(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
    }
}

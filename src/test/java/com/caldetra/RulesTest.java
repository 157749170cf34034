/*
 * Calls models, utilities and the preference store directly and asserts on their answers, with one
 * Robolectric screen for error handling. The preference checks create new PreferenceHelper
 * instances over the same app to read back what an earlier instance wrote, which shows what
 * survives a restart. FormDataCatcher listens on the default EventBus and keeps the last
 * TDSMPIEvent's input, so the form-data test can see whether anything was posted and what. The
 * error test drives RedeemCodeActivity, whose handleServerError reports whether it dealt with an
 * error, and checks the forced return to SplashActivity.
 */
package com.caldetra;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.caldetra.activities.RedeemCodeActivity;
import com.caldetra.activities.SplashActivity;
import com.caldetra.events.TDSMPIEvent;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.Season;
import com.caldetra.rest.models.SeasonClosedDate;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.TDSMPIInput;
import com.caldetra.rest.models.User;
import com.caldetra.utils.CaldetraCalendarDayDecorator;
import com.caldetra.utils.FormDataInterface;
import com.caldetra.utils.PreferenceHelper;
import com.caldetra.utils.Utils;
import com.caldetra.views.CaldetraCalendarSeasonDecorator;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on: seasons and the calendar's decorators, dates, the stored user,
 * cart and notifications, the 3-D Secure form data, the request date format and the base
 * screen's handling of server errors.
 */
public class RulesTest extends AppTestBase {

    /**
     * Date-time pattern without a zone, matching the model strings here; Utils.dateFromString
     * reads such text in the app's zone, as datesAreReadAndWrittenInEet shows.
     */
    private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss";

    public static class FormDataCatcher {
        TDSMPIInput input;

        @Subscribe
        public void on(TDSMPIEvent event) {
            input = event.input;
        }
    }

    @Test
    public void seasonKeepsItsEndDayAndTheCalendarDisablesClosedAndOffSeasonDays() {
        Season season = new Season();
        season.startDate = "2030-06-01T00:00:00";
        season.endDate = "2030-09-30T00:00:00";
        SeasonClosedDate closed = new SeasonClosedDate();
        closed.date = "2030-07-15T00:00:00";
        season.closedDates = Collections.singletonList(closed);

        // The end date's time is 00:00, yet the whole end day counts: 18:00 on 30 September is in
        // season, and only 1 October is out.
        assertTrue(season.isInSeason(Utils.dateFromString("2030-07-14T12:00:00", STAMP)));
        assertTrue(season.isInSeason(Utils.dateFromString("2030-09-30T18:00:00", STAMP)));
        assertFalse(season.isInSeason(Utils.dateFromString("2030-10-01T00:00:00", STAMP)));
        // isClosedDate takes a Date, hence getTime().
        assertTrue(season.isClosedDate(Utils.dateFromString("2030-07-15T00:00:00", STAMP).getTime()));
        assertFalse(season.isClosedDate(Utils.dateFromString("2030-07-16T00:00:00", STAMP).getTime()));
        Season noClosedDays = new Season();
        // A season with no closed dates set answers false instead of failing.
        assertFalse(noClosedDays.isClosedDate(new Date()));

        List<Season> seasons = Collections.singletonList(season);
        // The two decorators mark opposite days: disabled marks closed and out-of-season days,
        // bold marks open days in season, so each of the four days is checked against both.
        CaldetraCalendarSeasonDecorator disabled = new CaldetraCalendarSeasonDecorator(seasons);
        CaldetraCalendarDayDecorator bold = new CaldetraCalendarDayDecorator(RuntimeEnvironment.getApplication(), seasons);
        CalendarDay open = CalendarDay.from(2030, Calendar.JULY, 14);
        CalendarDay closedDay = CalendarDay.from(2030, Calendar.JULY, 15);
        CalendarDay endDay = CalendarDay.from(2030, Calendar.SEPTEMBER, 30);
        CalendarDay after = CalendarDay.from(2030, Calendar.OCTOBER, 1);
        assertFalse(disabled.shouldDecorate(open));
        assertTrue(bold.shouldDecorate(open));
        assertTrue(disabled.shouldDecorate(closedDay));
        assertFalse(bold.shouldDecorate(closedDay));
        assertFalse(disabled.shouldDecorate(endDay));
        assertTrue(bold.shouldDecorate(endDay));
        assertTrue(disabled.shouldDecorate(after));
        assertFalse(bold.shouldDecorate(after));
    }

    @Test
    public void datesAreReadAndWrittenInEet() {
        // Text is read in the app's zone: midnight on 15 July local is 21:00 UTC the day before,
        // three hours ahead in summer. In January the same zone is two hours ahead, so 22:30 UTC
        // on the 10th is written as 00:30 on the 11th.
        Calendar date = Utils.dateFromString("2030-07-15T00:00:00", STAMP);
        assertEquals(Instant.parse("2030-07-14T21:00:00Z").toEpochMilli(), date.getTimeInMillis());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(Instant.parse("2030-01-10T22:30:00Z").toEpochMilli());
        assertEquals("2030-01-11 00:30", Utils.stringFromDate(utc, "yyyy-MM-dd HH:mm"));
        // A null date, or a pattern that cannot be used, gives an empty string rather than an
        // exception.
        assertEquals("", Utils.stringFromDate(null, STAMP));
        assertEquals("", Utils.stringFromDate(utc, "qq"));
        // Null or unreadable text gives now.
        assertTrue(Math.abs(Utils.dateFromString(null, STAMP).getTimeInMillis() - System.currentTimeMillis()) < 5000);
        assertTrue(Math.abs(Utils.dateFromString("15/07/2030", STAMP).getTimeInMillis() - System.currentTimeMillis()) < 5000);

        // Requests carry dates as days.
        Date day = new GregorianCalendar(2021, Calendar.MARCH, 5, 13, 45).getTime();
        // Gson writes only the day, with slashes: 13:45 on 5 March 2021 becomes 2021/03/05, and a
        // null element stays null. Whitespace is stripped so pretty-printing does not affect the
        // comparison.
        assertEquals("[\"2021/03/05\",null]", Caldetra.gson.toJson(new Date[] {day, null}).replaceAll("\\s", ""));
    }

    @Test
    public void storedUserKeepsItsCredentialAndBadStoredDataReadsAsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper prefs = Caldetra.preferenceHelper;
        // Nothing is stored yet, so notifications read as an empty list, not null.
        assertTrue(prefs.getNotifications().isEmpty());
        prefs.saveUser(User.forLogin("ann@test.example", PASSWORD));
        User fromServer = new User();
        fromServer.email = "ann@test.example";
        fromServer.credit = 5.0;
        // The user from the server carries no password, yet saving it keeps the stored one; the
        // fresh helper below reads that password together with the new credit.
        prefs.saveUser(fromServer);
        // A new helper over the same app reads back what was written, which stands for a restart.
        PreferenceHelper restarted = new PreferenceHelper(app, Caldetra.gson);
        assertEquals(PASSWORD, restarted.getProfile().password);
        assertEquals(5.0, restarted.getProfile().credit, 0);
        // A logout before anything in this process has read the stored user removes it too.
        new PreferenceHelper(app, Caldetra.gson).deleteUser();
        assertNull(new PreferenceHelper(app, Caldetra.gson).getProfile());
        restarted.deleteUser();
        User google = new User();
        google.googleId = "g-1";
        restarted.saveUser(google);
        // A later save of an empty User keeps the Google id and adds no password, because none was
        // ever given.
        restarted.saveUser(new User());
        assertEquals("g-1", restarted.getProfile().googleId);
        assertNull(restarted.getProfile().password);
        restarted.deleteUser();
        assertNull(new PreferenceHelper(app, Caldetra.gson).getProfile());

        ShoppingCart cart = new ShoppingCart();
        cart.session = "s-1";
        prefs.saveCart(cart);
        assertEquals("s-1", new PreferenceHelper(app, Caldetra.gson).getCart().session);
        prefs.deleteCart();
        assertNull(new PreferenceHelper(app, Caldetra.gson).getCart());

        PushMessage push = new PushMessage();
        push.id = "p-1";
        push.title = "Hello";
        push.date = new Date();
        ArrayList<PushMessage> notifications = new ArrayList<>();
        notifications.add(push);
        prefs.setNotifications(notifications);
        PreferenceHelper again = new PreferenceHelper(app, Caldetra.gson);
        assertEquals("Hello", again.getPushMessage("p-1").title);
        assertNull(again.getPushMessage("p-2"));

        // Values that do not parse as the expected objects are written straight under the helper's
        // keys, and commit writes them before a fresh helper reads them; they read back as no
        // user, no cart and an empty notification list.
        app.getSharedPreferences("caldetra_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_key", "[1]").putString("cart_key", "[2]").putString("notifications", "{\"id\":").commit();
        PreferenceHelper bad = new PreferenceHelper(app, Caldetra.gson);
        assertNull(bad.getProfile());
        assertNull(bad.getCart());
        assertTrue(bad.getNotifications().isEmpty());
    }

    private static Booking booking(String date) {
        Booking booking = new Booking();
        booking.bookingDate = date;
        return booking;
    }

    @Test
    public void bookingsSortNewestFirstAndUndatedLast() {
        List<Booking> bookings = new ArrayList<>(Arrays.asList(booking("2030-07-01T10:00:00"), booking(null), booking("2030-07-02T10:00:00"), booking("")));
        // Dated bookings sort newest first, and both the null and the empty date go after them in
        // either order.
        Collections.sort(bookings);
        assertEquals("2030-07-02T10:00:00", bookings.get(0).bookingDate);
        assertEquals("2030-07-01T10:00:00", bookings.get(1).bookingDate);
        assertTrue(TextUtils.isEmpty(bookings.get(2).bookingDate) && TextUtils.isEmpty(bookings.get(3).bookingDate));
    }

    @Test
    public void mapLinksKeepADecimalPointInGreek() {
        Caldetra.preferenceHelper.setAppLanguage("GR");
        // With the app language GR, coordinates still use a decimal point and six decimals, so
        // 37.5 is written as 37.500000 in both the map URL and the geo intent.
        assertTrue(Utils.getMapsUrl(37.5, 23.25, 600, 300, 15).contains("center=37.500000,23.250000&zoom=15&size=600x300"));
        assertEquals("geo:0,0?q=37.500000,23.250000(Blue Bay)", Utils.getMapsIntent(37.5, 23.25, "Blue Bay").getDataString());
    }

    @Test
    public void bankFormDataIsPostedOnlyForTheCheckoutResponse() {
        FormDataCatcher catcher = new FormDataCatcher();
        // Registration is undone in finally so the default bus does not keep the catcher after a
        // failure.
        EventBus.getDefault().register(catcher);
        try {
            FormDataInterface form = new FormDataInterface();
            // Each field is split at its first '=': cavv keeps its trailing ==, the bare junk
            // entry is skipped, and TDS2.transStatus fills the field without the dot. success is
            // read from the URL's query.
            form.processFormData("caldetra-checkout://AlphaResponse?success=true", "MD=MD1&cavv=AAB==&junk&TDS2.transStatus=Y");
            assertTrue(catcher.input.success);
            assertEquals("MD1", catcher.input.MD);
            assertEquals("AAB==", catcher.input.cavv);
            assertEquals("Y", catcher.input.TDS2transStatus);

            // A false success in the URL comes through as false, along with the posted mdStatus.
            form.processFormData("caldetra-checkout://AlphaResponse?success=false", "mdStatus=0");
            assertFalse(catcher.input.success);
            assertEquals("0", catcher.input.mdStatus);

            // Cleared so that a missing post can be told apart from the previous one.
            catcher.input = null;
            // A URL other than the checkout response posts nothing.
            form.processFormData("https://bank.example/acs?success=true", "MD=MD2");
            assertNull(catcher.input);
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
    }

    private static void assertSentToSplash(RedeemCodeActivity screen) {
        // A forced logout starts the splash screen with CLEAR_TASK so the task starts afresh,
        // finishes this screen, and removes the stored user.
        Intent splash = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        assertNull(Caldetra.preferenceHelper.getProfile());
    }

    @Test
    public void serverErrorsEndTheSessionOrShowAToast() throws Exception {
        // The stored password no longer logs in: the screen's call refreshes, fails with -35 and
        // the user is sent to log in again.
        User user = loggedInUser();
        // deleteUser comes first so nothing from the stored user is merged into the changed one;
        // the unknown session makes the call log in again with the new password.
        user.password = "Changed123";
        Caldetra.preferenceHelper.deleteUser();
        Caldetra.preferenceHelper.saveUser(user);
        Caldetra.preferenceHelper.saveSession("unknown-session");
        RedeemCodeActivity screen = launch(RedeemCodeActivity.class, null);
        ((EditText) screen.findViewById(R.id.code)).setText("BEACH50");
        screen.findViewById(R.id.action).performClick();
        until(screen::isFinishing);
        assertEquals(screen.getString(R.string.error_silent_login_login_failed), ShadowToast.getTextOfLatestToast());
        assertSentToSplash(screen);

        // Saved again each time because the forced logout above deleted the stored user.
        Caldetra.preferenceHelper.saveUser(user);
        screen = launch(RedeemCodeActivity.class, null);
        // A -35 whose message names multiple devices shows its own toast but logs out the same
        // way.
        assertTrue(screen.handleServerError(-35, "MULTIPLE devices"));
        assertEquals(screen.getString(R.string.error_silent_login_multiple_devices), ShadowToast.getTextOfLatestToast());
        assertSentToSplash(screen);

        Caldetra.preferenceHelper.saveUser(user);
        screen = launch(RedeemCodeActivity.class, null);
        // -1 also logs out and needs no message.
        assertTrue(screen.handleServerError(-1, null));
        assertSentToSplash(screen);

        // Without a stored user a -35 is left to the screen.
        screen = launch(RedeemCodeActivity.class, null);
        // With no stored user a -35 is not handled here, so it returns false and the screen stays
        // open.
        assertFalse(screen.handleServerError(-35, "Log in failed"));
        assertFalse(screen.isFinishing());

        // This screen leaves other errors to the base: a generic toast, and it stays open.
        Caldetra.preferenceHelper.saveUser(user);
        screen = launch(RedeemCodeActivity.class, null);
        // Any other code is still reported as handled: a generic toast, the screen stays open and
        // the user stays stored.
        assertTrue(screen.handleServerError(-100, "Unknown code"));
        assertEquals(screen.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNotNull(Caldetra.preferenceHelper.getProfile());
    }
}

/*
 * Tests the venues list's navigation drawer for a logged-in user and for a guest: logout, the
 * member-only entries a guest cannot open, login, and the terms and privacy pages. Each test
 * launches VenuesListActivity and clicks drawer views. It then checks the screen started from it
 * through AppTestBase.next, which waits up to 15 seconds for one.
 */
package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldetra.activities.SplashActivity;
import com.caldetra.activities.StartActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer of the venues list.
 */
public class BaseNavDrawerActivityTest extends AppTestBase {

    private static void assertStartedClearingTheTask(Activity from, Class<?> screen) throws Exception {
        Activity next = next(from);
        assertTrue(screen.isInstance(next));
        // The flag is tested as a bit, so other flags set on the intent alongside it do not
        // matter.
        assertTrue((next.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
    }

    @Test
    public void logoutForgetsTheUserHereAndAtTheServer() throws Exception {
        // loggedInUser stores the user as the login screen would, so the drawer shows the first
        // and last name given at registration and hides the login entry.
        loggedInUser();
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        assertEquals("Ann Lee", ((TextView) venues.findViewById(R.id.left_drawer).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, venues.findViewById(R.id.login).getVisibility());
        venues.findViewById(R.id.logout).performClick();
        assertStartedClearingTheTask(venues, SplashActivity.class);
        // Logout must do two things: clear the stored profile here, and end the session at the
        // backend. The user-info call afterwards must therefore fail with code -35 instead of
        // returning the user.
        assertNull(Caldetra.preferenceHelper.getProfile());
        assertEquals(-35, (int) answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l)).code);
    }

    @Test
    public void guestIsAskedToLogInAndLoginOpensTheStart() throws Exception {
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        assertEquals(View.GONE, venues.findViewById(R.id.logout).getVisibility());
        // Both member-only entries are checked alike: a guest gets a toast asking to log in, and
        // no screen is started.
        for (int entry : new int[] {R.id.nav_drawer_bookings, R.id.nav_drawer_credits}) {
            // Resetting before each click makes sure the toast read afterwards was shown for this
            // entry, not left over from the previous one.
            ShadowToast.reset();
            venues.findViewById(entry).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(venues.getString(R.string.Log_in_first_please), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(venues).getNextStartedActivity());
        }
        venues.findViewById(R.id.login).performClick();
        assertStartedClearingTheTask(venues, StartActivity.class);
    }

    @Test
    public void termsAndPrivacyOpenInTheAppLanguage() throws Exception {
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        venues.findViewById(R.id.nav_drawer_terms).performClick();
        Activity terms = next(venues);
        assertTrue(terms instanceof FinestWebViewActivity);
        assertEquals("https://bookingapp.example/Texts/AppTerms_EN.html", terms.getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));

        // Changing the stored language between the two clicks shows that the page address is built
        // at click time from the preference, with the language code at the end of the file name.
        Caldetra.preferenceHelper.setAppLanguage("GR");
        venues.findViewById(R.id.nav_drawer_privacy).performClick();
        assertEquals("https://bookingapp.example/Texts/AppPrivacy_GR.html", next(venues).getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));
    }
}

/*
 * Tests start-up routing from the splash screen against the test backend: to the start screen or
 * the venues list, or held by an update or maintenance dialog. Each test launches the splash,
 * answers its permission request with false, and then follows the next activity or dialog. Backend
 * flags changed by a test are reset in finally, so later tests see the normal state. A stored push
 * notification is carried through the venues list to a web page.
 */
package com.caldetra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldetra.activities.SplashActivity;
import com.caldetra.activities.StartActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.fragments.MaintenanceDialogFragment;
import com.caldetra.fragments.UpdateDialogFragment;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /**
     * With no stored user, the splash goes to the start screen and stores the image base URL from
     * the backend status.
     */
    @Test
    public void withNobodyLoggedInGoesToStartWithStatusFromBackend() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        Screens.answerPermission(splash, false);
        Activity next = next(splash);
        assertTrue(next instanceof StartActivity);
        // The image base URL points at the local test backend, so it came from the status call.
        assertTrue(Caldetra.preferenceHelper.getImageBaseUrl().startsWith("http://127.0.0.1:"));
    }

    /**
     * A push in the launch extras is stored and then opened once by the venues list.
     */
    @Test
    public void withStoredUserGoesToVenuesListAndStoresPush() throws Exception {
        loggedInUser();
        Bundle push = new Bundle();
        push.putString("Title", "Hello");
        push.putString("Body", "Sun is out");
        push.putString("Type", "WebLink");
        push.putString("Link", "https://example.org/");
        // The push fields arrive as intent extras on the splash screen.
        SplashActivity splash = launch(SplashActivity.class, push);
        Screens.answerPermission(splash, false);
        Activity venues = next(splash);
        assertTrue(venues instanceof VenuesListActivity);
        assertEquals(1, Caldetra.preferenceHelper.getNotifications().size());
        // The stored push is the active one, which the venues list opens once.
        Activity page = next(venues);
        assertEquals("https://example.org/", page.getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));
        assertNull(Caldetra.preferenceHelper.getActivePushId());
    }

    @Test
    public void oldVersionMustUpdateFromTheStore() throws Exception {
        // A minimum version of 9.0.0 sets off the update dialog, as the assertions show.
        backend().setMinVersion("9.0.0");
        try {
            SplashActivity splash = launch(SplashActivity.class, null);
            Screens.answerPermission(splash, false);
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The update dialog is the only fragment the splash has added.
            DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().getFragments().get(0);
            assertTrue(dialog instanceof UpdateDialogFragment);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("market://details?id=com.caldetra", shadowOf(splash).getNextStartedActivity().getDataString());
            // The dialog stays up, so the user can't get past it.
            assertTrue(dialog.getDialog().isShowing());

            // With no store app but a browser, the store's web page opens.
            shadowOf(splash.getApplication()).checkActivities(true);
            // Registers a browser activity that handles https VIEW intents, so the fallback has
            // somewhere to go.
            ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            shadowOf(splash.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(splash.getPackageManager()).addIntentFilterForActivity(browser, web);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.caldetra", shadowOf(splash).getNextStartedActivity().getDataString());
        } finally {
            // Restores the normal minimum version, so later tests start without the update dialog.
            backend().setMinVersion("2.0.0");
        }
    }

    @Test
    public void inMaintenanceShowsItsDialogAndGoesNowhere() throws Exception {
        // A known old key is stored first, so a change can be seen after the status call.
        Caldetra.preferenceHelper.setImagesUpdateKey("images-old");
        backend().setInMaintenance(true);
        try {
            SplashActivity splash = launch(SplashActivity.class, null);
            Screens.answerPermission(splash, false);
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().getFragments().get(0);
            assertTrue(dialog instanceof MaintenanceDialogFragment);
            assertEquals(splash.getString(R.string.error_maintanance),
                    ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
            // The splash starts no further screen while maintenance is on.
            assertNull(Screens.next(splash));
        } finally {
            // Switched off even if an assertion failed, so other tests are not stuck in
            // maintenance.
            backend().setInMaintenance(false);
        }
        // A changed images key forces the image refresh and is kept.
        assertTrue(Caldetra.preferenceHelper.forceUpdateImages());
        // The stored key is replaced by the backend's new one.
        assertFalse("images-old".equals(Caldetra.preferenceHelper.getImagesUpdateKey()));
    }
}

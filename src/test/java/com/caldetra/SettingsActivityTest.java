/*
 * Exercises the settings screen under Robolectric: switching the app language and toggling the
 * biometric login. Picking a language goes through a dialog fragment and is checked in four
 * places, the stored preference, the Lingver locale, the stored profile and the server's user. The
 * biometric switch is checked for persistence across a new PreferenceHelper and for being hidden
 * when BiometricManager reports it can't authenticate.
 */
package com.caldetra;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.caldetra.activities.SettingsActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;
import com.caldetra.utils.PreferenceHelper;
import com.yariksoffice.lingver.Lingver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Picks Greek, checks that it is stored, applied and sent to the server, then switches back to
     * English.
     */
    @Test
    public void languageSwitchedToGreekIsStoredAppliedAndSent() throws Exception {
        loggedInUser();
        // The settings screen is opened through the venues list's navigation drawer, as a user
        // would reach it.
        VenuesListActivity list = launch(VenuesListActivity.class, null);
        list.findViewById(R.id.nav_drawer_settings).performClick();
        final SettingsActivity settings = (SettingsActivity) next(list);
        assertEquals("Language: English", languageRow(settings));

        pickLanguage(settings, R.id.select_dialog_greek_btn);
        // The language is saved asynchronously, so the test polls for the stored code.
        until(() -> "GR".equals(Caldetra.preferenceHelper.getAppLanguage()));

        // The stored code GR maps to the locale language "el" both in Lingver and in the
        // application configuration.
        assertEquals("el", Lingver.getInstance().getLanguage());
        assertEquals("el", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Recreated, to show in the new language.
        assertTrue(settings.isChangingConfigurations());
        assertEquals("GR", Caldetra.preferenceHelper.getProfile().appLanguage);
        Answer<User> user = answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l));
        assertEquals("GR", user.data.appLanguage);

        // Shown anew, the screen reads Greek; English picked again, it reads English.
        SettingsActivity greek = launch(SettingsActivity.class, null);
        assertEquals("Γλώσσα: Ελληνικά", languageRow(greek));
        pickLanguage(greek, R.id.select_dialog_english_btn);
        until(() -> "EN".equals(Caldetra.preferenceHelper.getAppLanguage()));
        assertEquals("Language: English", languageRow(launch(SettingsActivity.class, null)));
    }

    /**
     * Returns the text of the language row, which reads "Language: " followed by the current
     * language.
     */
    private static String languageRow(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.settings_language)).getText().toString();
    }

    /**
     * Clicks the language row, runs the main looper so the dialog fragment is shown, then clicks
     * the given button inside its dialog.
     */
    private static void pickLanguage(SettingsActivity settings, int button) {
        settings.findViewById(R.id.settings_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("LANGUAGE_DIALOG_TAG");
        dialog.getDialog().findViewById(button).performClick();
    }

    /**
     * Turns the biometric switch on, ends the screen, and checks the setting is read back by a new
     * PreferenceHelper.
     */
    @Test
    public void biometricSwitchIsKeptAcrossRestart() throws Exception {
        loggedInUser();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchCompat biometric = (SwitchCompat) settings.get().findViewById(R.id.settings_biometric);
        assertEquals(View.VISIBLE, biometric.getVisibility());
        assertFalse(biometric.isChecked());
        // The switch starts unchecked, so this click turns it on.
        biometric.performClick();
        // Runs the screen through the rest of its lifecycle before the preferences are read anew.
        settings.pause().stop().destroy();

        // The next start of the app reads the stored preferences anew.
        Caldetra.preferenceHelper = new PreferenceHelper(RuntimeEnvironment.getApplication(), Caldetra.gson);
        assertTrue(Caldetra.preferenceHelper.hasEnabledBiometric());
        SettingsActivity again = launch(SettingsActivity.class, null);
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_biometric)).isChecked());
    }

    @Test
    public void biometricSwitchIsHiddenWithoutHardware() throws Exception {
        loggedInUser();
        // Made to report no capability before the screen is launched, so the screen sees it when
        // it builds its layout.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(false);
        SettingsActivity settings = launch(SettingsActivity.class, null);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_biometric).getVisibility());
    }
}

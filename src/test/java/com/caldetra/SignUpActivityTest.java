/*
 * Drives the sign-up screen with Robolectric: filling the form, answering the terms and
 * email-verification dialogs, and following the emailed link before logging in. shownDialog polls
 * until the latest dialog shows a given message, so each step waits for the screen's asynchronous
 * work. Invalid input must flag every field and show no dialog, and an address that is already
 * registered is marked on the email field instead of being shown as a toast.
 */
package com.caldetra;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.activities.LoginActivity;
import com.caldetra.activities.SignUpActivity;
import com.caldetra.activities.StartActivity;
import com.caldetra.activities.VenuesListActivity;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpActivityTest extends AppTestBase {

    /**
     * Fills the four fields and presses register, which validates the form and, if it is valid,
     * asks for the terms to be accepted.
     */
    private static void fill(Activity screen, String first, String last, String email, String password) {
        ((EditText) screen.findViewById(R.id.first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.last_name)).setText(last);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.register).performClick();
    }

    /**
     * Polls until the latest dialog is a visible AlertDialog whose message equals the given
     * string, and returns that dialog.
     */
    private static AlertDialog shownDialog(int message) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(ShadowDialog.getLatestDialog().getContext().getString(message)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Full path: consent ticked, terms accepted, verification prompt confirmed, then login once
     * the emailed link has been opened.
     */
    @Test
    public void registersWithConsentVerifiesEmailAndLogsIn() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        start.findViewById(R.id.sign_up).performClick();
        SignUpActivity signUp = (SignUpActivity) next(start);
        String email = newEmail();
        ((CheckBox) signUp.findViewById(R.id.sign_up_checkbox)).performClick();
        fill(signUp, "Ann", "Lee", email, PASSWORD);
        // Terms prompt first; accepting it sends the registration, and after that the email
        // verification prompt follows.
        shownDialog(R.string.terms_accept_prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shownDialog(R.string.Email_verify_prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = (LoginActivity) next(signUp);
        // Sign-up closes itself once it hands over to login.
        assertTrue(signUp.isFinishing());

        // Opening the emailed link verifies the address, which the login below depends on.
        openLink(lastMessageTo(email).link);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertTrue(next(login) instanceof VenuesListActivity);
        // The ticked checkbox is stored on the profile as contact consent.
        assertEquals(Boolean.TRUE, Caldetra.preferenceHelper.getProfile().contactConsent);
    }

    /**
     * The neutral button of the terms prompt opens the English terms page, as English is the
     * language in use.
     */
    @Test
    public void termsPageOpensInTheAppLanguage() throws Exception {
        SignUpActivity signUp = launch(SignUpActivity.class, null);
        fill(signUp, "Ann", "Lee", newEmail(), PASSWORD);
        shownDialog(R.string.terms_accept_prompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity page = next(signUp);
        assertEquals("https://terms.example/Texts/Terms_EN.html", page.getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));
    }

    /**
     * Empty names, an email with nothing after "@" and the password "abc123" each get an error.
     */
    @Test
    public void invalidFormShowsEveryErrorAndSendsNothing() {
        SignUpActivity signUp = launch(SignUpActivity.class, null);
        fill(signUp, "", "", "ann@", "abc123");
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) signUp.findViewById(R.id.first_name)).getError());
        assertNotNull(((EditText) signUp.findViewById(R.id.last_name)).getError());
        assertNotNull(((EditText) signUp.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) signUp.findViewById(R.id.password)).getError());
        // No dialog at all, so the terms prompt was never reached and nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A taken address comes back as an error on the email field, not as a toast.
     */
    @Test
    public void alreadyRegisteredEmailIsMarked() throws Exception {
        SignUpActivity signUp = launch(SignUpActivity.class, null);
        fill(signUp, "Ann", "Lee", registeredEmail(), PASSWORD);
        shownDialog(R.string.terms_accept_prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText email = signUp.findViewById(R.id.email);
        // The registration answer arrives asynchronously, so the test polls until the error is
        // set.
        until(() -> email.getError() != null);
        assertEquals(signUp.getString(R.string.Invalid_email), email.getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

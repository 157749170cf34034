/*
 * Tests the login screen through each of its outcomes: success, wrong password, invalid form,
 * unverified email, password reset, banned user, and a refused login while a user is already
 * stored. The typeAndTap helper launches the screen, fills in email and password, and clicks the
 * given button. Each test then waits for a toast or dialog, or checks the next started activity
 * and the profile kept in the preference helper.
 */
package com.caldetra;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.activities.LoginActivity;
import com.caldetra.activities.SplashActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    private static LoginActivity typeAndTap(String email, String password, int button) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(button).performClick();
        return login;
    }

    private static void untilToast(Activity activity, int text) {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredUserLogsInAndLandsOnVenuesList() throws Exception {
        String email = registeredEmail();
        LoginActivity login = typeAndTap(email, PASSWORD, R.id.login);
        Activity next = next(login);
        assertTrue(next instanceof VenuesListActivity);
        // The venues screen is started with FLAG_ACTIVITY_CLEAR_TASK, so the login screen is no
        // longer in the task behind it.
        assertTrue((next.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(email, Caldetra.preferenceHelper.getProfile().email);
        // The profile stores the password as well as the email.
        assertEquals(PASSWORD, Caldetra.preferenceHelper.getProfile().password);
    }

    @Test
    public void wrongPasswordIsToldAndNobodyIsLoggedIn() throws Exception {
        LoginActivity login = typeAndTap(registeredEmail(), "Wrong123", R.id.login);
        untilToast(login, R.string.error_login_failed);
        // A failed login saves no profile and starts no other screen.
        assertNull(Caldetra.preferenceHelper.getProfile());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void invalidFormSendsNothing() {
        LoginActivity login = typeAndTap("not-an-email", "", R.id.login);
        // Runs pending main looper work before the field errors are read. No dialog and no next
        // screen appear, which shows that no request was made.
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unverifiedUserIsOfferedTheVerificationEmail() {
        final CaldetraRequest<User> request = new CaldetraRequest<>();
        request.data = User.forRegister("Ann", "Lee", newEmail(), PASSWORD);
        // A null code in the answer means the registration succeeded. The user is left unverified.
        assertNull(answer((ServiceListener<User> l) -> UserService.register(1, request, l)).code);
        // Records the outbox size first, so that exactly one new message can be counted after the
        // dialog.
        int sent = backend().outbox().size();

        LoginActivity login = typeAndTap(request.data.email, PASSWORD, R.id.login);
        // Waits until the verification dialog is both the latest dialog and showing.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_email_verify), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        untilToast(login, R.string.verification_mail_send);
        // Confirming the dialog sends exactly one message, the verification email.
        assertEquals(sent + 1, backend().outbox().size());
        assertEquals("Verify your e-mail", lastMessageTo(request.data.email).subject);
        // The unverified user is still not logged in.
        assertNull(Caldetra.preferenceHelper.getProfile());
    }

    @Test
    public void forgottenPasswordSendsTheResetEmail() throws Exception {
        String email = registeredEmail();
        // The reset only needs the email, so the password is left empty.
        LoginActivity login = typeAndTap(email, "", R.id.forgot_password);
        untilToast(login, R.string.password_reset_sent);
        assertEquals("Reset your password", lastMessageTo(email).subject);
    }

    @Test
    public void bannedUserIsToldSo() {
        LoginActivity login = typeAndTap("banned@caldetra.test", "Banned123", R.id.login);
        untilToast(login, R.string.baned_user);
        assertNull(Caldetra.preferenceHelper.getProfile());
    }

    @Test
    public void refusedLoginOfAStoredUserSendsToSplashWithOneMessage() throws Exception {
        loggedInUser();
        LoginActivity login = typeAndTap(registeredEmail(), "Wrong123", R.id.login);
        // With a user already stored, the refusal shows the silent login message as the only
        // toast. It then leads to the splash screen and clears the stored profile.
        untilToast(login, R.string.error_silent_login_login_failed);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(next(login) instanceof SplashActivity);
        assertNull(Caldetra.preferenceHelper.getProfile());
    }
}

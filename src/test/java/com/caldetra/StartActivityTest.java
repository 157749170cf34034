/*
 * Robolectric tests drive the start screen through Google and Facebook sign-in and the guest skip,
 * then check which activity opens next and which profile is stored. signInWithGoogle stands in for
 * the Google sign-in round trip: it clicks the button, then answers the recorded for-result
 * request with a built account. The phone flow has a fixed order: country list, then phone entry,
 * then code entry. Each step's dialog is fetched through dialog(), which waits until that fragment
 * is resumed before its views are touched. smsCode reads the verification code from the backend's
 * last message to the number, so it is called only once the code dialog is up.
 */
package com.caldetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldetra.activities.StartActivity;
import com.caldetra.activities.VenuesListActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartActivityTest extends AppTestBase {

    /**
     * Taps the Google button, checks that it starts Google's sign-in screen for result, and
     * answers it as Play services would, with the signed-in account.
     */
    private static void signInWithGoogle(StartActivity start, String googleId, String email) throws Exception {
        // The click comes first because both checks below read what it started.
        // getNextStartedActivity and getNextStartedActivityForResult take from separate records,
        // so reading the first one leaves the for-result request in place.
        start.findViewById(R.id.google).performClick();
        assertEquals(SignInHubActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        // receiveResult at the end replays the answer under the request code recorded here, found
        // through request.intent.
        assertEquals(StartActivity.GOOGLE_CALLBACK_ID, request.requestCode);
        // The account as Play services' sign-in screen hands it back (zaa reads its JSON form).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", googleId).put("email", email)
                .put("givenName", "Gia").put("familyName", "Green").put("expirationTime", "0")
                .put("obfuscatedIdentifier", googleId).put("grantedScopes", new JSONArray()).toString());
        // RESULT_OK with the account under "googleSignInAccount" is the success form of the
        // returned intent; socialSignInErrorsAreTold sends RESULT_CANCELED with a
        // "googleSignInStatus" extra instead.
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /**
     * Callers may touch getDialog() views only after this returns, so it waits for the tagged
     * fragment to exist and be resumed. The cast throws ClassCastException if the tag names a
     * fragment that is not a DialogFragment.
     */
    private static DialogFragment dialog(StartActivity start, String tag) {
        until(() -> start.getSupportFragmentManager().findFragmentByTag(tag) != null
                && start.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return (DialogFragment) start.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the first country of the list the phone step opens with. */
    private static void pickFirstCountry(StartActivity start) {
        DialogFragment countries = dialog(start, "CountyListDialog");
        // Row 0 is whatever the list shows first, so the tests that use this helper do not depend
        // on which country it is. Only the first test filters to a known country and checks its
        // code.
        shadowOf((ListView) countries.getDialog().findViewById(R.id.country_list_frag_lv)).performItemClick(0);
    }

    /**
     * The text is set before the click so the dialog's OK handler sees it. The same dialog can be
     * tapped repeatedly for successive wrong entries.
     */
    private static void tap(DialogFragment dialog, int edit, String text, int button) {
        ((EditText) dialog.getDialog().findViewById(edit)).setText(text);
        dialog.getDialog().findViewById(button).performClick();
    }

    private static void untilToast(String text) {
        // Only the latest toast is compared. A call that expects the same text as the toast
        // already showing passes at once, which is why successive checks in
        // phoneStepTellsEachWrongEntry expect different texts.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String smsCode(String phone) {
        String sms = lastMessageTo(phone).body;
        // The code is the body's last four characters; a body ending in "code 4821" gives "4821".
        // A body shorter than four characters would throw StringIndexOutOfBoundsException.
        return sms.substring(sms.length() - 4);
    }

    @Test
    public void newGoogleUserIsRegisteredVerifiesPhoneAndLandsOnVenuesList() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        String email = newEmail();
        // nanoTime gives each run a Google id that no earlier run has used.
        String googleId = "g" + System.nanoTime();
        signInWithGoogle(start, googleId, email);

        // Login fails (-35), so the app registers the account; its login then asks for the phone.
        DialogFragment countries = dialog(start, "CountyListDialog");
        ((EditText) countries.getDialog().findViewById(R.id.country_list_frag_search_edt)).setText("CYP");
        ListView list = countries.getDialog().findViewById(R.id.country_list_frag_lv);
        // Typing "CYP" must narrow the list to exactly one row, so the click below picks that row
        // and no other.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);

        DialogFragment phone = dialog(start, "EnterPhoneDialog");
        // The stored phone checked at the end is this dial code followed by the typed digits:
        // "+357" + "99123456" = "+35799123456".
        assertEquals("+357", ((TextView) phone.getDialog().findViewById(R.id.enter_phone_frag_code_tv)).getText().toString());
        tap(phone, R.id.enter_phone_frag_phone_edt, "99123456", R.id.enter_phone_frag_ok_btn);
        // Arguments are evaluated left to right, so dialog() has waited for VerifyPhoneDialog
        // before smsCode reads the outbox.
        tap(dialog(start, "VerifyPhoneDialog"), R.id.verify_phone_frag_edt, smsCode("+35799123456"), R.id.verify_phone_frag_ok_btn);

        Activity next = next(start);
        assertTrue(next instanceof VenuesListActivity);
        assertEquals(email, Caldetra.preferenceHelper.getProfile().email);
        assertEquals(googleId, Caldetra.preferenceHelper.getProfile().googleId);
        assertEquals("+35799123456", Caldetra.preferenceHelper.getProfile().phone);
    }

    @Test
    public void phoneStepTellsEachWrongEntry() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        String email = newEmail();
        String googleId = "g" + System.nanoTime();
        signInWithGoogle(start, googleId, email);
        pickFirstCountry(start);
        DialogFragment phone = dialog(start, "EnterPhoneDialog");
        // A single space is rejected as empty, so the field is judged after trimming or by its
        // content, not by its raw length.
        tap(phone, R.id.enter_phone_frag_phone_edt, " ", R.id.enter_phone_frag_ok_btn);
        untilToast(start.getString(R.string.empty_field));
        // Sixteen digits are refused locally with invalid_phone before any SMS is requested.
        tap(phone, R.id.enter_phone_frag_phone_edt, "1234567890123456", R.id.enter_phone_frag_ok_btn);
        untilToast(start.getString(R.string.invalid_phone));
        // Too short for the backend: the SMS is not sent.
        tap(phone, R.id.enter_phone_frag_phone_edt, "123", R.id.enter_phone_frag_ok_btn);
        untilToast(start.getString(R.string.action_failed_verification_sms));

        // Signing in again asks for the phone again.
        signInWithGoogle(start, googleId, email);
        pickFirstCountry(start);
        tap(dialog(start, "EnterPhoneDialog"), R.id.enter_phone_frag_phone_edt, "6911111111", R.id.enter_phone_frag_ok_btn);
        DialogFragment verify = dialog(start, "VerifyPhoneDialog");
        tap(verify, R.id.verify_phone_frag_edt, "", R.id.verify_phone_frag_ok_btn);
        untilToast(start.getString(R.string.empty_field));
        // Adding one and wrapping at 10000 gives a four-digit code that always differs from the
        // real one: "0042" becomes "0043", and "9999" becomes 10000 % 10000 = 0, printed as
        // "0000".
        String wrong = String.format("%04d", (Integer.parseInt(smsCode("+306911111111")) + 1) % 10000);
        tap(verify, R.id.verify_phone_frag_edt, wrong, R.id.verify_phone_frag_ok_btn);
        untilToast("The verification code is wrong");
        // The outbox size is taken before the resend, so the wait below succeeds on exactly one
        // new message. smsCode then reads the newest code.
        int sent = backend().outbox().size();
        verify.getDialog().findViewById(R.id.verify_phone_frag_resend_btn).performClick();
        until(() -> backend().outbox().size() == sent + 1);
        tap(dialog(start, "VerifyPhoneDialog"), R.id.verify_phone_frag_edt, smsCode("+306911111111"), R.id.verify_phone_frag_ok_btn);
        assertTrue(next(start) instanceof VenuesListActivity);
    }

    @Test
    public void phoneDialogTurnedWithTheScreenKeepsItsCode() throws Exception {
        // A controller is used instead of launch because only the controller offers recreate(),
        // which stands in for a screen rotation.
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        signInWithGoogle(screen.get(), "g" + System.nanoTime(), newEmail());
        pickFirstCountry(screen.get());
        String code = ((TextView) dialog(screen.get(), "EnterPhoneDialog").getDialog().findViewById(R.id.enter_phone_frag_code_tv)).getText().toString();
        // recreate() destroys the activity and builds a new one from saved state. The dialog must
        // therefore be looked up again on the new instance before its code is compared.
        StartActivity turned = screen.recreate().get();
        assertEquals(code, ((TextView) dialog(turned, "EnterPhoneDialog").getDialog().findViewById(R.id.enter_phone_frag_code_tv)).getText().toString());
    }

    @Test
    public void googleEmailOfAPasswordAccountIsToldToLogInThatWay() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        signInWithGoogle(start, "g" + System.nanoTime(), registeredEmail());
        // The alert is awaited because the server's email check answers after the sign-in result
        // has been delivered.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.email_exists_other_provider), shadowOf(dialog).getMessage().toString());
        // No profile is stored when the email belongs to a password account.
        assertNull(Caldetra.preferenceHelper.getProfile());
    }

    @Test
    public void socialSignInErrorsAreTold() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        String error = start.getString(R.string.error_generic);
        start.findViewById(R.id.facebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // Facebook's screen ends without a login result: the app's callback gets the error.
        shadowOf(start).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        // The Facebook failure produces the generic error toast; it is awaited because the
        // callback may run later.
        untilToast(error);

        // Google's sign-in screen is cancelled.
        start.findViewById(R.id.google).performClick();
        ShadowActivity.IntentForResult google = shadowOf(start).getNextStartedActivityForResult();
        // The cancelled Google result carries a Status in the same extra the sign-in API reads.
        shadowOf(start).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // Two toasts in total, one per provider, both with the generic error. They are checked at
        // once, without waiting, after the Google result.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(Caldetra.preferenceHelper.getProfile());
    }

    @Test
    public void skipOpensVenuesListAsGuest() throws Exception {
        StartActivity start = launch(StartActivity.class, null);
        start.findViewById(R.id.skip).performClick();
        assertTrue(next(start) instanceof VenuesListActivity);
        // The start screen finishes after the skip, so going back from the venues list does not
        // return to it.
        assertTrue(start.isFinishing());
        assertNull(Caldetra.preferenceHelper.getProfile());
    }
}

/*
 * The redeem and gift helpers each launch the credits screen and tap the matching button. They
 * fill the fields of the screen that opens and press its action button. creditsShown reads the
 * balance the way the drawer shows it, waiting until the text has loaded. Each test redeems the
 * code "BEACH50" before anything else, and the balance checks start from that redemption.
 */
package com.caldetra;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetra.activities.CreditsActivity;
import com.caldetra.activities.GiftCreditsActivity;
import com.caldetra.activities.RedeemCodeActivity;
import com.caldetra.activities.VenuesListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Credits redeemed with a code, gifted to another user and shown from the drawer.
 */
public class CreditsActivityTest extends AppTestBase {

    private static RedeemCodeActivity redeem(String code) throws Exception {
        CreditsActivity credits = launch(CreditsActivity.class, null);
        credits.findViewById(R.id.redeem_code).performClick();
        // The redeem screen is the one that the credits screen starts.
        RedeemCodeActivity redeem = (RedeemCodeActivity) next(credits);
        ((EditText) redeem.findViewById(R.id.code)).setText(code);
        redeem.findViewById(R.id.action).performClick();
        return redeem;
    }

    private static GiftCreditsActivity gift(String amount, String email) throws Exception {
        CreditsActivity credits = launch(CreditsActivity.class, null);
        credits.findViewById(R.id.gift_credits).performClick();
        GiftCreditsActivity gift = (GiftCreditsActivity) next(credits);
        ((EditText) gift.findViewById(R.id.amount)).setText(amount);
        ((EditText) gift.findViewById(R.id.email)).setText(email);
        gift.findViewById(R.id.action).performClick();
        return gift;
    }

    private static String creditsShown() throws Exception {
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        venues.findViewById(R.id.nav_drawer_credits).performClick();
        final Activity credits = next(venues);
        assertTrue(credits instanceof CreditsActivity);
        final TextView shown = credits.findViewById(R.id.credits);
        // The balance is loaded after the screen opens, so the test waits for any text before
        // reading it.
        until(() -> shown.getText().length() > 0);
        return shown.getText().toString();
    }

    /**
     * Waits for the first toast and compares it with the given string. A toast from an earlier
     * step would satisfy the wait, which is why the tests reset the toasts between steps.
     */
    private static void untilToast(Activity activity, int text) {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redeemedCodeIsShownInTheCredits() throws Exception {
        loggedInUser();
        // A new user starts with a balance of "0".
        assertEquals("0", creditsShown());
        final RedeemCodeActivity redeem = redeem("BEACH50");
        until(redeem::isFinishing);
        untilToast(redeem, R.string.credits_redeem);
        assertEquals("50", creditsShown());
        // The saved profile holds the new balance of 50.0 as well as the screen.
        assertEquals(50.0, Caldetra.preferenceHelper.getProfile().credit, 0);
    }

    @Test
    public void giftedCreditsReachTheRecipient() throws Exception {
        loggedInUser();
        // Redeems the code first so there is a balance of 50 to gift from.
        until(redeem("BEACH50")::isFinishing);
        String friend = registeredEmail();
        final GiftCreditsActivity gift = gift("12.5", friend);
        until(gift::isFinishing);
        untilToast(gift, R.string.credits_sent);
        // Gifting 12.5 out of 50 leaves 50 - 12.5 = 37.5.
        assertEquals("37.5", creditsShown());
        assertTrue(lastMessageTo(friend).body.contains("You now have 12.5"));
    }

    @Test
    public void refusedRedeemOrGiftKeepsTheScreenOpen() throws Exception {
        loggedInUser();
        until(redeem("BEACH50")::isFinishing);
        // Clears the success toast from the first redeem, so untilToast waits for the answer to
        // the second one.
        ShadowToast.reset();
        // The same code used a second time is refused, and the screen stays open.
        RedeemCodeActivity again = redeem("BEACH50");
        untilToast(again, R.string.error_generic);
        assertFalse(again.isFinishing());
        // An empty code is flagged on the field.
        RedeemCodeActivity empty = redeem("");
        assertNotNull(((EditText) empty.findViewById(R.id.code)).getError());

        ShadowToast.reset();
        // Gifting 80 when only 50 is available is refused with a generic error, and the screen
        // stays open.
        GiftCreditsActivity tooMuch = gift("80", registeredEmail());
        untilToast(tooMuch, R.string.error_generic);
        assertFalse(tooMuch.isFinishing());
        GiftCreditsActivity invalid = gift("", "nobody");
        // Runs pending main looper work so the field checks have run before the errors are read.
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) invalid.findViewById(R.id.amount)).getError());
        assertNotNull(((EditText) invalid.findViewById(R.id.email)).getError());
        assertFalse(invalid.isFinishing());
    }
}

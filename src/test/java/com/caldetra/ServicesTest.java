/*
 * Drives the service layer straight through its listener callbacks, with no screen involved. Each
 * call goes through answer, whose result carries data on success and a code and message on
 * failure, and a null code means the call succeeded. The stored session and user in
 * Caldetra.preferenceHelper are the shared state: tests overwrite or delete them to force a
 * session refresh and then check what was stored afterwards. Tests that need an account call
 * loggedInUser or registeredEmail first, and bookings look for a free spot on days 30 to 39 ahead,
 * so they never touch today.
 */
package com.caldetra;

import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.BookingsResponse;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CheckedInResponse;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.rest.models.ReferralObjectResponse;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.User;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.models.requests.CallButlerRequest;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.EmailReferRequest;
import com.caldetra.rest.models.requests.GiftBookingRequest;
import com.caldetra.rest.models.requests.GiftCreditsRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.rest.models.requests.SendVerificationSmsRequest;
import com.caldetra.rest.models.requests.UpdateUserRequest;
import com.caldetra.rest.models.requests.VerifyPhoneRequest;
import com.caldetra.utils.Utils;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The services' rules (refresh and retry on -30, error forwarding) and the service calls that no
 * screen makes, against the stand-in. Bookings use days +30 to +39 at Blue Bay Beach (venue 1).
 */
public class ServicesTest extends AppTestBase {

    /**
     * Wraps a body in a CaldetraRequest so it can be passed to the service methods, which all take
     * that envelope.
     */
    private static <T> CaldetraRequest<T> request(T data) {
        CaldetraRequest<T> request = new CaldetraRequest<>();
        request.data = data;
        return request;
    }

    /**
     * Checks three cases for a session the server no longer accepts: with 0 as the first argument
     * the -30 is passed back as it came; with 1 the stored credentials log in again and the call
     * is retried; and with no stored user, the refresh's own error is what the caller gets.
     */
    @Test
    public void staleSessionIsRefreshedWithTheStoredUserAndRetriedElseForwarded() throws Exception {
        User user = loggedInUser();
        // Kept from the first login so it can be put back later as an outdated session.
        String stale = Caldetra.preferenceHelper.getSession();
        // A second login of the same user replaces the first session.
        assertNotNull(answer((ServiceListener<User> l) -> UserService.login(1, request(User.forLogin(user.email, PASSWORD)), l)).data);
        String second = Caldetra.preferenceHelper.getSession();
        assertNotEquals(stale, second);

        // Puts the replaced session back, so the next calls send one the server rejects.
        Caldetra.preferenceHelper.saveSession(stale);
        // With 0 as the first argument, the -30 reaches the listener with no refresh attempted.
        Answer<User> noRetry = answer((ServiceListener<User> l) -> UserService.getUserInfo(0, new CaldetraRequest<Void>(), l));
        assertEquals(-30, (int) noRetry.code);
        // getCart refreshes only when asked to log in silently.
        Answer<ShoppingCart> notSilent = answer((ServiceListener<ShoppingCart> l) -> CartService.getCart(1, false, new CaldetraRequest<Void>(), l));
        assertEquals(-30, (int) notSilent.code);
        // Neither call refreshed, so the stored session is still the outdated one.
        assertEquals(stale, Caldetra.preferenceHelper.getSession());

        // With 1, the same call succeeds after a new login, which stores a third session different
        // from both earlier ones.
        Answer<User> info = answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l));
        assertEquals(user.email, info.data.email);
        String refreshed = Caldetra.preferenceHelper.getSession();
        assertNotEquals(stale, refreshed);
        assertNotEquals(second, refreshed);
        // The refresh stored the server's user, keeping the password for the next one.
        assertEquals(PASSWORD, Caldetra.preferenceHelper.getProfile().password);

        // Makes the stored session outdated again, this time for the silent cart path.
        Caldetra.preferenceHelper.saveSession(stale);
        Answer<ShoppingCart> silent = answer((ServiceListener<ShoppingCart> l) -> CartService.getCart(1, true, new CaldetraRequest<Void>(), l));
        // The cart answer carries the session now stored, so the retried call ran with the
        // refreshed session.
        assertEquals(Caldetra.preferenceHelper.getSession(), silent.data.session);

        // Without a stored user the refresh fails, and its -35 is what the caller gets.
        Caldetra.preferenceHelper.saveSession(stale);
        // Leaves the refresh with no credentials to log in with.
        Caldetra.preferenceHelper.deleteUser();
        Answer<BookingsResponse> bookings = answer((ServiceListener<BookingsResponse> l) -> BookingService.getBookings(1, new CaldetraRequest<Void>(), l));
        assertEquals(-35, (int) bookings.code);
        // The login failure's message comes through along with its code.
        assertEquals("Log in failed", bookings.msg);
    }

    /**
     * Shows which stored credential the refresh logs in with. A Google id wins over a wrong
     * password, and a Facebook id is tried before both, with no fallback when it fails.
     */
    @Test
    public void refreshLogsInByFacebookThenGoogleIdBeforePassword() throws Exception {
        String email = newEmail();
        // The first ten digits of nanoTime give each run its own phone number, so an earlier
        // verification does not get in the way.
        String phone = "+30" + String.valueOf(System.nanoTime()).substring(0, 10);
        User google = new User();
        google.email = email;
        google.firstName = "Gia";
        google.lastName = "Lee";
        google.googleId = "g-" + System.nanoTime();
        // Registers with a Google id and no password; a null code means the server accepted it.
        assertNull(answer((ServiceListener<User> l) -> UserService.register(1, request(google), l)).code);
        assertNull(answer((ServiceListener<Void> l) -> UserService.sendVerificationSMS(1, request(new SendVerificationSmsRequest(email, phone)), l)).code);
        String sms = lastMessageTo(phone).body;
        // The verification code is taken as the last four characters of the SMS body.
        String code = sms.substring(sms.length() - 4);
        assertNull(answer((ServiceListener<Void> l) -> UserService.verifyPhone(1, request(new VerifyPhoneRequest(email, code)), l)).code);

        // A wrong password stored beside the Google id is not used.
        google.password = "Wrong123";
        Caldetra.preferenceHelper.saveUser(google);
        // The server does not know this session, so the next call goes down the refresh path.
        Caldetra.preferenceHelper.saveSession("unknown-session");
        // The call succeeds, although the stored password is wrong, so the login used the Google
        // id.
        assertEquals(email, answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l)).data.email);

        // A Facebook id comes first, and here it is not the user's.
        Caldetra.preferenceHelper.deleteUser();
        // A Facebook id the server does not link to this account is stored with the valid Google
        // id.
        google.facebookId = "fb-not-hers";
        Caldetra.preferenceHelper.saveUser(google);
        Caldetra.preferenceHelper.saveSession("unknown-session");
        // The -35 shows the refresh stopped at the failed Facebook login instead of going on to
        // the Google id.
        assertEquals(-35, (int) answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l)).code);
    }

    /**
     * Checks that server errors and local failures reach the listener unchanged, and that logout
     * works without a listener.
     */
    @Test
    public void errorsAreForwardedAsTheyCameAndLogoutNeedsNoListener() throws Exception {
        // The guest session the stand-in opens for a cart is stored from the answer.
        assertNull(Caldetra.preferenceHelper.getSession());
        // Called with no session stored; the test backend opens a guest session and returns it
        // inside the cart.
        ShoppingCart cart = answer((ServiceListener<ShoppingCart> l) -> CartService.getCart(0, false, new CaldetraRequest<Void>(), l)).data;
        assertEquals(cart.session, Caldetra.preferenceHelper.getSession());

        SimpleRequest unknown = new SimpleRequest();
        // No venue has id 999, so the server's -60 and its text come back as they were sent.
        unknown.id = 999;
        Answer<Venue> venue = answer((ServiceListener<Venue> l) -> VenueService.getVenue(1, request(unknown), l));
        assertEquals(-60, (int) venue.code);
        assertEquals("Unknown venue", venue.msg);

        // Needs a logged-in user so that the failure below comes from the request body and not
        // from the session.
        loggedInUser();
        // A request that can't be written as JSON never reaches the server: -10, no message.
        GiftCreditsRequest gift = new GiftCreditsRequest();
        gift.email = registeredEmail();
        // JSON has no NaN, so the body can't be written and the call fails locally with -10.
        gift.creditsAmount = Float.NaN;
        Answer<Void> unsent = answer((ServiceListener<Void> l) -> UserService.giftCredits(1, request(gift), l));
        assertEquals(-10, (int) unsent.code);
        assertNull(unsent.msg);

        // The null listener must not break the call, which still ends the session on the server.
        UserService.logout(0, new CaldetraRequest<Void>(), null);
        // Logout gives no callback, so the test polls until a non-retrying call is refused, which
        // proves the session is gone.
        until(() -> answer((ServiceListener<User> l) -> UserService.getUserInfo(0, new CaldetraRequest<Void>(), l)).code != null);
    }

    /**
     * Checks that a referral and a profile update come back from the server, and are stored there,
     * with exactly the values the client sent.
     */
    @Test
    public void referralsAndUserUpdateAreComputedFromWhatWasSent() throws Exception {
        loggedInUser();
        String friend = registeredEmail();
        EmailReferRequest refer = new EmailReferRequest();
        refer.email = friend;
        // The answer lists this user's referrals, and after the first invite there is one.
        assertEquals(1, answer((ServiceListener<List<ReferralObjectResponse>> l) -> UserService.Refer(1, request(refer), l)).data.size());
        assertEquals("An invitation to Caldetra", lastMessageTo(friend).subject);
        List<ReferralObjectResponse> referrals = answer((ServiceListener<List<ReferralObjectResponse>> l) -> UserService.GetReferrals(1, new CaldetraRequest<Void>(), l)).data;
        assertEquals(1, referrals.size());
        assertEquals(friend, referrals.get(0).recipientMail);
        // True because registeredEmail created an account for this address before it was invited.
        assertTrue(referrals.get(0).recipientRegistered);

        // The answer carries the first and third constructor arguments as firebaseId and
        // appLanguage.
        User updated = answer((ServiceListener<User> l) -> UserService.updateUser(1, request(new UpdateUserRequest("token-1", null, "GR")), l)).data;
        assertEquals("token-1", updated.firebaseId);
        assertEquals("GR", updated.appLanguage);
        // Reading the user again shows the update was stored, not only echoed back.
        assertEquals("GR", answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l)).data.appLanguage);
    }

    /**
     * Redeems 50 credits, books a free spot with them, and then checks that a booking 30 or more
     * days out is neither checked in nor able to call the butler, though it can be gifted.
     */
    @Test
    public void bookingPaidWithCreditsIsGiftedButNotCheckedInOrButlerServedBeforeItsDay() throws Exception {
        loggedInUser();
        RedeemCreditsRequest redeem = new RedeemCreditsRequest();
        // The later credit check, 50 minus the price, shows this code grants 50 credits.
        redeem.code = "BEACH50";
        assertNull(answer((ServiceListener<Void> l) -> UserService.redeemCredits(1, request(redeem), l)).code);

        // A free spot at Blue Bay Beach on one of the days +30 to +39.
        MapAsset spot = null;
        String date = null;
        // Tries each day from +30 to +39 and stops after the first day that has a free spot; date
        // still holds that day's string when the loop ends.
        for (int days = 30; days < 40 && spot == null; days++) {
            Calendar day = Utils.getNow();
            day.add(Calendar.DAY_OF_MONTH, days);
            SimpleRequest onDay = new SimpleRequest();
            onDay.id = 1;
            onDay.date = date = Utils.stringFromDate(day, "yyyy-MM-dd'T'HH:mm:ss");
            VenueMap map = answer((ServiceListener<VenueMap> l) -> VenueService.getVenueMap(1, request(onDay), l)).data;
            for (MapAsset asset : map.assets) {
                // Static assets can't be booked, and the spot == null check keeps the first free
                // one found.
                if (spot == null && !asset.isStatic && "Free".equals(asset.assetStatus)) {
                    spot = asset;
                }
            }
        }
        assertNotNull("No free spot on days +30 to +39", spot);
        ShoppingCartRequest item = new ShoppingCartRequest();
        item.assetId = spot.id;
        item.venueId = 1;
        // Must be the same day the map reported the spot free on.
        item.eventDate = date;
        assertNotNull(answer((ServiceListener<EventCart> l) -> CartService.addItem(1, request(item), l)).data);
        // Checkout needs no fields in its request; it books what is in the cart.
        Booking booking = answer((ServiceListener<Booking> l) -> CartService.checkout(1, request(new CheckoutRequest()), l)).data;
        assertEquals(spot.price, booking.amountFromCredit);
        // For example, a price of 20 leaves 50 - 20 = 30 credits. The delta absorbs float
        // rounding.
        assertEquals(50 - spot.price, answer((ServiceListener<User> l) -> UserService.getUserInfo(1, new CaldetraRequest<Void>(), l)).data.credit, 0.001);

        // The booking is at least 30 days away, so nothing counts as checked in today.
        CheckedInResponse checkedIn = answer((ServiceListener<CheckedInResponse> l) -> UserService.CheckedIn(1, new CaldetraRequest<Void>(), l)).data;
        assertNull(checkedIn.booking);
        assertFalse(checkedIn.checkedIn);
        // Refused with -100, because no booking of this user holds the spot on the current day.
        Answer<Void> butler = answer((ServiceListener<Void> l) -> UserService.callButler(1, request(new CallButlerRequest(item.assetId, booking.id)), l));
        assertEquals(-100, (int) butler.code);
        assertEquals("No booking of yours holds this spot today", butler.msg);

        String friend = registeredEmail();
        GiftBookingRequest gift = new GiftBookingRequest();
        gift.referenceNumber = booking.referenceNumber;
        gift.email = friend;
        gift.message = "Enjoy";
        // The gift is sent to the friend by the booking's reference number.
        assertNull(answer((ServiceListener<Void> l) -> BookingService.GiftBooking(1, request(gift), l)).code);
        // The gift email names the reference and the venue, and ends with the sender's message.
        assertTrue(lastMessageTo(friend).body.contains(booking.referenceNumber + " at Blue Bay Beach"));
        assertTrue(lastMessageTo(friend).body.endsWith("Message: Enjoy"));
        // Once gifted, the booking is no longer among the giver's own bookings.
        for (Booking mine : answer((ServiceListener<BookingsResponse> l) -> BookingService.getBookings(1, new CaldetraRequest<Void>(), l)).data.bookings) {
            assertNotEquals(booking.id, mine.id);
        }
    }
}

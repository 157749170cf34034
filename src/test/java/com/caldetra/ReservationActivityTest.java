/*
 * Drives the reservation screen through checkout under Robolectric, filling each cart by calling
 * the app's own service classes through answer before the screen starts. addSunbed fills the cart
 * from a venue's map, and reservation opens the screen for a venue and waits for it to load. The
 * helpers confirmPayment, pickNewCard, returnResult and bookingShown chain the screens a payment
 * passes through: payment method selection, card input, the confirmation alert, and then the
 * venues list that opens the booking. The screens start each other for results, so returnResult
 * passes each finished screen's result back by hand. Tests that need a card payment to succeed
 * turn the gateway on, and the @After method sets it back to declining.
 */
package com.caldetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.activities.BookingActivity;
import com.caldetra.activities.CouponActivity;
import com.caldetra.activities.CreditCardInputActivity;
import com.caldetra.activities.ReservationActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.CreditCard;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.ShoppingCartService;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.TimeRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.utils.FormDataInterface;
import com.caldetra.utils.Utils;
import com.caldetra.views.WebViewDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reservation screen and its payment against the stand-in, on event days 10 to 19 from today:
 * Blue Bay Beach (1) pays by card (CardGate) or PayPal, Golden Sands Club (2) by 3-D Secure card.
 */
public class ReservationActivityTest extends AppTestBase {

    /**
     * Runs after every test, including failed ones, so a test that set the gateway to pay cannot
     * leave it paying; checkoutErrorsAreShown never turns it on and expects a decline.
     */
    @After
    public void gatewayDeclinesAgain() {
        backend().setGatewayPays(false);
    }

    /**
     * Adds fromToday days to Utils.getNow and formats the result as yyyy-MM-dd, the form the map,
     * cart and time requests take; for example, if today is the 1st, day(10) is the 11th.
     */
    private static String day(int fromToday) {
        Calendar date = Utils.getNow();
        date.add(Calendar.DAY_OF_MONTH, fromToday);
        return Utils.stringFromDate(date, "yyyy-MM-dd");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A null code in the answer is taken as success. Tests that redeem the code then pay with
     * credits alone, so no card or payment method is asked for.
     */
    private static void redeemCredits() {
        final CaldetraRequest<RedeemCreditsRequest> redeem = new CaldetraRequest<>();
        redeem.data = new RedeemCreditsRequest();
        redeem.data.code = "BEACH50";
        assertNull(answer((ServiceListener<Void> l) -> UserService.redeemCredits(1, redeem, l)).code);
    }

    /**
     * Puts the first free sunbed of the venue's map into the cart with the map's opening time, as
     * VenueDetailsActivity does; returns its price.
     */
    private static double addSunbed(int venueId, int fromToday) {
        // The map is fetched for the same day the item is booked, so the asset statuses and
        // bookOpen refer to that day.
        final CaldetraRequest<SimpleRequest> mapRequest = new CaldetraRequest<>();
        mapRequest.data = new SimpleRequest();
        mapRequest.data.id = venueId;
        mapRequest.data.date = day(fromToday);
        VenueMap map = answer((ServiceListener<VenueMap> l) -> VenueService.getVenueMap(1, mapRequest, l)).data;
        // Assets are scanned in list order, and the first one that is both a Sunbed and Free is
        // used; any other type or status is passed over.
        for (MapAsset asset : map.assets) {
            if ("Sunbed".equals(asset.type) && "Free".equals(asset.assetStatus)) {
                final CaldetraRequest<ShoppingCartRequest> add = new CaldetraRequest<>();
                add.data = new ShoppingCartRequest();
                add.data.assetId = asset.id;
                add.data.eventDate = day(fromToday);
                add.data.venueId = venueId;
                assertNull(answer((ServiceListener<EventCart> l) -> CartService.addItem(1, add, l)).code);
                // The cart also needs a time, and the map's bookOpen is used; for venue 1 the
                // reservation screen later shows it as 08:00.
                final CaldetraRequest<TimeRequest> time = new CaldetraRequest<>();
                time.data = new TimeRequest();
                time.data.eventDate = day(fromToday);
                time.data.time = map.bookOpen;
                time.data.venueId = venueId;
                assertNull(answer((ServiceListener<Void> l) -> CartService.setTime(1, time, l)).code);
                return asset.price;
            }
        }
        // Reached only when the map lists no free sunbed, so the test fails here rather than going
        // on with an empty cart.
        throw new AssertionError("No free sunbed");
    }

    private static ActivityController<ReservationActivity> reservation(int venueId) {
        final CaldetraRequest<SimpleRequest> request = new CaldetraRequest<>();
        request.data = new SimpleRequest();
        request.data.id = venueId;
        // The screen receives the whole Venue object from the service in its intent, not just the
        // id.
        Venue venue = answer((ServiceListener<Venue> l) -> VenueService.getVenue(1, request, l)).data;
        Intent intent = new Intent().putExtra(ReservationActivity.EXTRA_VENUE, venue);
        // Reset first so that the wait below and later assertInfo calls cannot pick up an alert
        // left by an earlier screen.
        ShadowAlertDialog.reset();
        ActivityController<ReservationActivity> controller = Robolectric.buildActivity(ReservationActivity.class, intent).setup();
        final ReservationActivity reservation = controller.get();
        // Loading counts as done when the venue name is filled in or an alert is up; the alert
        // case covers the empty cart that checkoutErrorsAreShown opens on purpose.
        until(() -> text(reservation, R.id.venue_name).length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return controller;
    }

    /** The analysis row at the position, as the cart view's adapter shows it. */
    private static View row(ReservationActivity reservation, int position) {
        RecyclerView list = reservation.findViewById(R.id.shopping_cart_recycler);
        // Creating and binding a holder through the adapter reads a row without the RecyclerView
        // being measured or laid out. The view type is fetched first so the holder matches the row
        // kind: item, service, coupon or total.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String rowText(ReservationActivity reservation, int position, int id) {
        return ((TextView) row(reservation, position).findViewById(id)).getText().toString();
    }

    private static int rowCount(ReservationActivity reservation) {
        return ((RecyclerView) reservation.findViewById(R.id.shopping_cart_recycler)).getAdapter().getItemCount();
    }

    /** Hands a finished screen's result to the screen that started it for one. */
    private static void returnResult(Activity from, Activity to) {
        // The result exists only once the screen finishes, so the finish is waited for first.
        until(from::isFinishing);
        // Robolectric matches the finished screen's starting intent against the intents the
        // receiver started, to find the request code, and then delivers the code and data to the
        // receiver's onActivityResult.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void confirmPayment(ReservationActivity reservation) {
        // The action button first opens a confirmation alert; nothing is paid until its positive
        // button is clicked.
        reservation.findViewById(R.id.action).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reservation.getString(R.string.Confirm_payment_for_booking), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the payment is under way when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the checkout to the venues list, which opens the booking; returns the list. */
    private static Activity bookingShown(ReservationActivity reservation) throws Exception {
        // The reservation screen does not open the booking itself: it starts the venues list with
        // the analysis under EXTRA_RESERVATION_ANALYSIS and finishes.
        Activity list = next(reservation);
        assertTrue(list instanceof VenuesListActivity);
        assertTrue(reservation.isFinishing());
        ReservationAnalysis analysis = (ReservationAnalysis) list.getIntent().getSerializableExtra("EXTRA_RESERVATION_ANALYSIS");
        assertTrue(analysis.referenceNumber.startsWith("CD"));
        // The list then opens the booking. The list is returned because callers read its intent
        // extras, such as the biometric flag.
        assertTrue(next(list) instanceof BookingActivity);
        return list;
    }

    private static void assertInfo(final ReservationActivity reservation, final int message) {
        // Polls rather than asserts once, because the message arrives after a service answer; an
        // alert with any other message keeps the loop waiting.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && reservation.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Adds a card typed on the card screen, reached from the payment screen, and confirms it. */
    private static void pickNewCard(ReservationActivity reservation, String number, boolean save) throws Exception {
        // The card is reached the way a user reaches it: the payment method button, then add new
        // card on the selection screen, then the input screen.
        reservation.findViewById(R.id.reservation_choose_payment_method_btn).performClick();
        Activity selection = next(reservation);
        selection.findViewById(R.id.add_new_card_tv).performClick();
        final CreditCardInputActivity input = (CreditCardInputActivity) next(selection);
        type(input, R.id.card_number, number);
        // The field groups digits in fours as they are typed. The pattern adds a space after every
        // four digits that are followed by another digit, so sixteen digits read as four groups,
        // for example 4111 1111 1111 1111.
        assertEquals(number.replaceAll("(\\d{4})(?=\\d)", "$1 "), text(input, R.id.card_number));
        type(input, R.id.name, "ANN LEE");
        type(input, R.id.card_expiration, "1230");
        type(input, R.id.card_cvv, "123");
        type(input, R.id.city, "Athens");
        type(input, R.id.address, "Beach Road 1");
        type(input, R.id.postal_code, "10558");
        // Four typed expiry digits are shown as month/year, so 1230 appears as 12/30.
        assertEquals("12/30", text(input, R.id.card_expiration));
        // the countries load in the background
        until(() -> {
            input.findViewById(R.id.country).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment countries = (DialogFragment) input.getSupportFragmentManager().findFragmentByTag("CountyListDialog");
            ListView list = countries.getDialog().findViewById(R.id.country_list_frag_lv);
            if (list.getAdapter().getCount() > 0) {
                list.performItemClick(null, 0, 0);
                return true;
            }
            countries.dismiss();
            return false;
        });
        // The first country in the list must show as GR.
        assertEquals("GR", text(input, R.id.country));
        input.findViewById(R.id.add).performClick();
        // The save prompt is an AndroidX AlertDialog, not a platform one, so it is read through
        // ShadowDialog rather than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog saveCard = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Positive stores the card on the account and negative uses it for this payment only; the
        // tests check which through savedCards.
        saveCard.getButton(save ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Results go back one screen at a time: from card input to the selection screen, then from
        // selection to the reservation screen.
        returnResult(input, selection);
        returnResult(selection, reservation);
    }

    private static List<CreditCard> savedCards() {
        return answer((ServiceListener<List<CreditCard>> l) -> UserService.getUserCreditCards(1, new CaldetraRequest<Void>(), l)).data;
    }

    @Test
    public void creditsPayForTheAnalysedCart() throws Exception {
        loggedInUser();
        redeemCredits();
        double sunbed = addSunbed(1, 10);
        final CaldetraRequest<ShoppingCartService.Request> towel = new CaldetraRequest<>();
        towel.data = new ShoppingCartService.Request();
        towel.data.eventDate = day(10);
        // Service 501 with quantity 1 shows below as an Extra towel row priced 2€.
        towel.data.eventsServiceId = 501;
        towel.data.quantity = 1;
        assertNull(answer((ServiceListener<ShoppingCart> l) -> CartService.addService(1, towel, l)).code);

        ReservationActivity reservation = reservation(1).get();
        assertEquals("Blue Bay Beach", text(reservation, R.id.venue_name));
        assertEquals("08:00", text(reservation, R.id.time));
        // Three rows: the sunbed, the service and the total row.
        assertEquals(3, rowCount(reservation));
        assertTrue(rowText(reservation, 0, R.id.cart_row_name_tv).startsWith("Sunbeds ("));
        // Prices show as whole euros; the cast drops the fraction, so a price of 10.0 reads 10€.
        assertEquals((int) sunbed + "€", rowText(reservation, 0, R.id.cart_row_price_tv));
        assertEquals("Extra towel", rowText(reservation, 1, R.id.service_row_name_tv));
        assertEquals("2€", rowText(reservation, 1, R.id.service_row_price_tv));
        // Java evaluates left to right, so the int sum comes before the string join: a 10€ sunbed
        // gives 10 + 2 = 12, then "12€", not "102€".
        assertEquals((int) sunbed + 2 + "€", rowText(reservation, 2, R.id.cart_total_row_total_tv));
        // The redeemed credit covers the whole total, so the credit column equals the total and
        // the charged amount is 0€.
        assertEquals((int) sunbed + 2 + "€", rowText(reservation, 2, R.id.cart_total_row_credit_tv));
        assertEquals("0€", rowText(reservation, 2, R.id.cart_total_row_charged_tv));
        assertEquals("Amount to be charged", rowText(reservation, 2, R.id.cart_total_row_charged_prompt_tv));
        // nothing is charged: no payment method is asked for
        assertEquals(View.GONE, reservation.findViewById(R.id.reservation_payment_method_parent).getVisibility());

        // Paying with credits alone needs no card, so the confirmation leads straight to the
        // booking.
        confirmPayment(reservation);
        bookingShown(reservation);
    }

    @Test
    public void couponIsAddedAndRemoved() throws Exception {
        loggedInUser();
        double sunbed = addSunbed(1, 11);
        ReservationActivity reservation = reservation(1).get();
        TextView couponButton = reservation.findViewById(R.id.reservation_coupon_tv);
        // Without a coupon the cart shows two rows: the sunbed and the total.
        assertEquals(2, rowCount(reservation));

        couponButton.performClick();
        CouponActivity coupon = (CouponActivity) next(reservation);
        type(coupon, R.id.coupon_code, "SUMMER5");
        coupon.findViewById(R.id.action).performClick();
        // A valid code finishes the coupon screen. Once its result is handed back, the reservation
        // screen shows a coupon row at position 1, between the item and the total.
        returnResult(coupon, reservation);
        assertEquals("Remove promo coupon", couponButton.getText().toString());
        assertEquals(3, rowCount(reservation));
        assertEquals("Summer coupon", rowText(reservation, 1, R.id.coupon_row_name_tv));
        assertEquals("5€", rowText(reservation, 1, R.id.coupon_row_discount_tv));
        // For example, a 10€ sunbed with SUMMER5 is charged 5€.
        assertEquals((int) sunbed - 5 + "€", rowText(reservation, 2, R.id.cart_total_row_charged_tv));

        couponButton.performClick();
        // Removal finishes asynchronously, so the button text is waited for before the rows are
        // counted again.
        until(() -> "Add promo coupon".equals(couponButton.getText().toString()));
        assertEquals(2, rowCount(reservation));
        assertEquals((int) sunbed + "€", rowText(reservation, 1, R.id.cart_total_row_charged_tv));
    }

    private static void assertCouponError(CouponActivity coupon, String code, int message) {
        type(coupon, R.id.coupon_code, code);
        // Reset so the wait below sees only the toast from this click.
        ShadowToast.reset();
        coupon.findViewById(R.id.action).performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(coupon.getString(message), ShadowToast.getTextOfLatestToast());
        // After each error the coupon screen stays open, so the next code can be typed into the
        // same screen.
        assertFalse(coupon.isFinishing());
    }

    @Test
    public void couponErrorsShowTheirTexts() throws Exception {
        loggedInUser();
        CouponActivity coupon = launch(CouponActivity.class, null);
        // With an empty cart the error is no_items, whatever the code.
        assertCouponError(coupon, "SUMMER5", R.string.no_items);
        // Once venue 2 has an item, the answer depends on the code; BLUEBAY20 is refused as
        // wrong_beach for this venue.
        addSunbed(2, 12);
        assertCouponError(coupon, "NOPE", R.string.invalid_coupon_code);
        assertCouponError(coupon, "SPRING10", R.string.expired_coupon_code);
        assertCouponError(coupon, "BLUEBAY20", R.string.wrong_beach);

        // a coupon used for a booking is used up
        redeemCredits();
        type(coupon, R.id.coupon_code, "SUMMER5");
        coupon.findViewById(R.id.action).performClick();
        // The valid code finishes the coupon screen; the credits redeemed just before then pay the
        // booking on the next screen.
        until(coupon::isFinishing);
        ReservationActivity reservation = reservation(2).get();
        confirmPayment(reservation);
        bookingShown(reservation);
        // A new item on the same day keeps the cart from being empty, so the check reaches the
        // code and reports it as used.
        addSunbed(2, 12);
        assertCouponError(launch(CouponActivity.class, null), "SUMMER5", R.string.used_coupon_code);
    }

    @Test
    public void newCardIsSavedThenPaysAgainAndIsSwipedAway() throws Exception {
        backend().setGatewayPays(true);
        loggedInUser();
        addSunbed(1, 13);
        ReservationActivity reservation = reservation(1).get();
        // With no card chosen the method reads None, and the action button shows an info alert
        // instead of the confirmation.
        assertEquals("Payment method: None", text(reservation, R.id.reservation_payment_method_tv));
        reservation.findViewById(R.id.action).performClick();
        assertInfo(reservation, R.string.Add_one_Valid_CreditCard_to_continue);

        pickNewCard(reservation, "4111111111111111", true);
        assertEquals("Payment method: Credit card (**** 1111)", text(reservation, R.id.reservation_payment_method_tv));
        confirmPayment(reservation);
        // biometrics are there but not turned on in the app: the booking screen offers them
        assertTrue(bookingShown(reservation).getIntent().getBooleanExtra("EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP", false));
        // The card was saved on the input screen, so the account lists exactly one card.
        assertEquals(1, savedCards().size());

        // Blue Bay's card gateway is not Golden Sands Club's
        addSunbed(2, 13);
        // Venue 2 does not accept this card, so confirming brings up cc_not_supported.
        reservation = reservation(2).get();
        confirmPayment(reservation);
        assertInfo(reservation, R.string.cc_not_supported);

        // the saved card is the default one, picked at once
        addSunbed(1, 13);
        reservation = reservation(1).get();
        // On a new screen for venue 1 the saved card is already chosen, without visiting the
        // selection screen.
        assertEquals("Payment method: Credit card (**** 1111)", text(reservation, R.id.reservation_payment_method_tv));
        confirmPayment(reservation);
        bookingShown(reservation);

        // swiped away on the payment screen
        addSunbed(1, 13);
        reservation = reservation(1).get();
        reservation.findViewById(R.id.reservation_choose_payment_method_btn).performClick();
        Activity selection = next(reservation);
        final RecyclerView cards = selection.findViewById(R.id.cardList);
        assertEquals(1, cards.getAdapter().getItemCount());
        // The holder is created for view type 0 and bound directly, as in row, to read the card's
        // masked number.
        RecyclerView.ViewHolder row = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(row, 0);
        assertEquals("**** 1111", ((TextView) row.itemView.findViewById(R.id.text1)).getText().toString());
        swipe(cards);
        // Deletion finishes after the swipe; the account's card list is then checked to be empty
        // as well.
        until(() -> cards.getAdapter().getItemCount() == 0);
        assertTrue(savedCards().isEmpty());
        // Confirming with no card left sends None back to the reservation screen.
        selection.findViewById(R.id.confirmButton).performClick();
        returnResult(selection, reservation);
        assertEquals("Payment method: None", text(reservation, R.id.reservation_payment_method_tv));
    }

    /** Drags the first row of the list to the right as a finger would. */
    private static void swipe(RecyclerView list) {
        // The list is measured and laid out at 480 by 800 so that a row lies under the touch point
        // (20, 20).
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        long time = SystemClock.uptimeMillis();
        // Down at x 20, then eleven moves from x 60 to 460 in steps of 40, each stamped x
        // milliseconds after the down, and up at 460 after 500 ms: a drag of 440 pixels to the
        // right.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int x = 60; x <= 460; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 460, 20, 0));
        // Advancing the looper by one second lets the swipe animation end and its callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void incompleteCardIsNotTaken() {
        // No user is logged in: the card is refused on the screen itself.
        CreditCardInputActivity input = launch(CreditCardInputActivity.class, null);
        // The number has 11 digits, the expiry 3 and the cvv 2, and the five address fields stay
        // empty; all eight fields must show an error.
        type(input, R.id.card_number, "41111111111");
        type(input, R.id.card_expiration, "123");
        type(input, R.id.card_cvv, "12");
        input.findViewById(R.id.add).performClick();
        for (int id : new int[] {R.id.card_number, R.id.card_expiration, R.id.card_cvv, R.id.name, R.id.country, R.id.city, R.id.address, R.id.postal_code}) {
            assertNotNull(((EditText) input.findViewById(id)).getError());
        }
        // No save prompt appears and the screen stays open.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(input.isFinishing());
    }

    @Test
    public void threeDSecureCardPaysAfterTheBanksPage() throws Exception {
        backend().setGatewayPays(true);
        loggedInUser();
        addSunbed(2, 14);
        ReservationActivity reservation = reservation(2).get();
        // The card is not saved, and savedCards confirms this at the end.
        pickNewCard(reservation, "5555555555554444", false);
        confirmPayment(reservation);
        // After confirmation the bank's page is shown in a WebViewDialog once the checkout
        // answers.
        until(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog && ShadowDialog.getLatestDialog().isShowing());
        WebViewDialog bank = (WebViewDialog) ShadowDialog.getLatestDialog();
        WebView page = bank.findViewById(R.id.webview_dialog_wv);
        // Robolectric records the HTML the dialog passed to loadData, and that HTML is searched
        // for the form below.
        String html = shadowOf(page).getLastLoadData().data;

        // the page's form, read by the script that WebViewDialog injects
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        StringBuilder fields = new StringBuilder();
        // Each hidden field becomes name=value& with a trailing &; the joined string is handed to
        // the FORMOUT interface directly, as the injected script would hand it.
        Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (field.find()) {
            fields.append(field.group(1)).append('=').append(field.group(2)).append('&');
        }
        ((FormDataInterface) shadowOf(page).getJavascriptInterface("FORMOUT")).processFormData(action.group(1), fields.toString());
        // Posting the form data closes the dialog and the payment goes on to the booking.
        assertFalse(bank.isShowing());
        bookingShown(reservation);
        assertTrue(savedCards().isEmpty());
    }

    @Test
    public void payPalPaysAfterTheBrowsersReturn() throws Exception {
        backend().setGatewayPays(true);
        loggedInUser();
        addSunbed(1, 15);
        ActivityController<ReservationActivity> controller = reservation(1);
        final ReservationActivity reservation = controller.get();
        reservation.findViewById(R.id.reservation_choose_payment_method_btn).performClick();
        Activity selection = next(reservation);
        // Venue 1 offers PayPal, so its option is visible on the selection screen.
        assertEquals(View.VISIBLE, selection.findViewById(R.id.paypal_container).getVisibility());
        selection.findViewById(R.id.paypal_container).performClick();
        selection.findViewById(R.id.confirmButton).performClick();
        returnResult(selection, reservation);
        assertEquals("Payment method: PayPal", text(reservation, R.id.reservation_payment_method_tv));

        confirmPayment(reservation);
        final Intent[] browser = new Intent[1];
        // The browser intent is started only after the payment call answers, so the
        // started-activity queue is polled; the one-element array lets the lambda keep the intent
        // it took.
        until(() -> (browser[0] = shadowOf(reservation).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // The approval link is opened with redirects turned off so the 302 and its Location header
        // can be read.
        HttpURLConnection approval = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        approval.setInstanceFollowRedirects(false);
        assertEquals(302, approval.getResponseCode());
        // Handing that location to the screen as a new intent acts out the browser's return, after
        // which the payment completes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(approval.getHeaderField("Location"))));
        bookingShown(reservation);
    }

    @Test
    public void checkoutErrorsAreShown() throws Exception {
        loggedInUser();
        // an empty cart: back to the venue to book again
        ReservationActivity reservation = reservation(1).get();
        // With nothing in the cart the screen shows error_reservation_invalidated, and its
        // positive button closes the screen.
        assertInfo(reservation, R.string.error_reservation_invalidated);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // (the venue is opened again through a TaskStackBuilder, which Robolectric doesn't record)
        assertTrue(reservation.isFinishing());

        addSunbed(1, 16);
        reservation = reservation(1).get();
        // This test never turns the gateway on, so the card is refused with trns_declined.
        pickNewCard(reservation, "4111111111111111", false);
        confirmPayment(reservation);
        assertInfo(reservation, R.string.trns_declined);
        // A second number, ending in 1112, is refused as invalid_cc instead.
        pickNewCard(reservation, "4111111111111112", false);
        confirmPayment(reservation);
        assertInfo(reservation, R.string.invalid_cc);
    }

    @Test
    public void biometricPromptHoldsThePaymentUntilNoHardwareIsThere() throws Exception {
        loggedInUser();
        // The credits cover the cart, so no card is needed and only the biometric check stands
        // before payment.
        redeemCredits();
        addSunbed(1, 17);
        // Turning biometrics on in the stored settings makes the confirmation ask for them.
        Caldetra.preferenceHelper.setEnabledBiometric(true);
        ReservationActivity reservation = reservation(1).get();
        confirmPayment(reservation);
        // The prompt's fragment appears and no screen is started, so the payment waits for
        // authentication.
        until(() -> reservation.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        assertNull(shadowOf(reservation).getNextStartedActivity());

        BiometricManager manager = reservation.getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(false);
        // Once the hardware reports that it cannot authenticate, a second confirmation skips the
        // prompt and pays.
        confirmPayment(reservation);
        bookingShown(reservation);
    }
}

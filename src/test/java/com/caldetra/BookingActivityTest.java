package com.caldetra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.activities.BookingActivity;
import com.caldetra.activities.ReservationActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.TimeRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The booking screen as the venues list opens it after a checkout.
 */
public class BookingActivityTest extends AppTestBase {

    /**
     * Full weekday, unpadded day, full month name and four-digit year in US English: the form the
     * date text takes on the booking and reservation screens.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.US);

    /**
     * Days count from today's date in the EET zone, not the machine's zone, so the same fromToday
     * names the same calendar day wherever the tests run.
     */
    static LocalDate day(int fromToday) {
        return LocalDate.now(ZoneId.of("EET")).plusDays(fromToday);
    }

    /**
     * Books the first free sunbed of Blue Bay Beach on the day, paid with the 50 credits of
     * BEACH50, as ReservationActivity checks out; returns the extras it hands to the venues list.
     */
    static Bundle book(int fromToday, String time) {
        final CaldetraRequest<RedeemCreditsRequest> redeem = new CaldetraRequest<>();
        redeem.data = new RedeemCreditsRequest();
        redeem.data.code = "BEACH50";
        // The redeem answer is not asserted; only the credits must be in place before the checkout
        // below.
        answer((ServiceListener<Void> l) -> UserService.redeemCredits(1, redeem, l));

        final CaldetraRequest<SimpleRequest> venue = new CaldetraRequest<>();
        venue.data = new SimpleRequest();
        venue.data.id = 1;
        // LocalDate.toString gives the ISO year-month-day form, and the same string is reused as
        // the cart item's and the time's event date.
        venue.data.date = day(fromToday).toString();
        VenueMap map = answer((ServiceListener<VenueMap> l) -> VenueService.getVenueMap(1, venue, l)).data;
        final CaldetraRequest<ShoppingCartRequest> add = new CaldetraRequest<>();
        add.data = new ShoppingCartRequest();
        add.data.eventDate = venue.data.date;
        // The null check keeps the first asset found Free; later free assets cannot replace it.
        for (MapAsset asset : map.assets) {
            if (add.data.assetId == null && "Free".equals(asset.assetStatus)) {
                add.data.assetId = asset.id;
            }
        }
        assertNull(answer((ServiceListener<EventCart> l) -> CartService.addItem(1, add, l)).code);
        final CaldetraRequest<TimeRequest> setTime = new CaldetraRequest<>();
        setTime.data = new TimeRequest();
        setTime.data.eventDate = venue.data.date;
        setTime.data.time = time;
        assertNull(answer((ServiceListener<Void> l) -> CartService.setTime(1, setTime, l)).code);

        // The analysis is taken from the cart before checkout and then completed with the
        // booking's reference number and QR code, which only the checkout returns.
        ReservationAnalysis analysis = answer((ServiceListener<ReservationAnalysis> l) -> CartService.getCartAnalysis(1, new CaldetraRequest<Void>(), l)).data;
        final CaldetraRequest<CheckoutRequest> checkout = new CaldetraRequest<>();
        checkout.data = new CheckoutRequest();
        Booking booking = answer((ServiceListener<Booking> l) -> CartService.checkout(1, checkout, l)).data;
        assertNotNull(booking);
        analysis.referenceNumber = booking.referenceNumber;
        analysis.qrCode = booking.qrCode;
        // With the date cleared, the same request, now holding only the venue id, is reused to
        // fetch the Venue itself.
        venue.data.date = null;
        Bundle extras = new Bundle();
        extras.putSerializable(VenuesListActivity.EXTRA_VENUE_FOR_ANALYSIS, answer((ServiceListener<Venue> l) -> VenueService.getVenue(1, venue, l)).data);
        extras.putSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS, analysis);
        extras.putInt(VenuesListActivity.EXTRA_BOOKING_ID, booking.id);
        return extras;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the QR code that the image view shows. */
    private static String qrText(ImageView view) throws Exception {
        // The drawable must be a BitmapDrawable for the cast. Its pixels are copied out as ARGB
        // ints, which RGBLuminanceSource turns into grey levels, and HybridBinarizer into black
        // and white, for ZXing's QR reader.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterCheckoutShowsTheBookingAndBooksTomorrow() throws Exception {
        loggedInUser();
        Bundle extras = book(20, "10:30");
        ReservationAnalysis analysis = (ReservationAnalysis) extras.getSerializable(VenuesListActivity.EXTRA_RESERVATION_ANALYSIS);
        // This flag makes the booking screen show the biometric offer that is answered further
        // down.
        extras.putBoolean(VenuesListActivity.EXTRA_SHOULD_SHOW_BIOMETRIC_POP_UP, true);

        // The controller is kept so that the intent the booking screen sends back can later be
        // delivered to this same venues list.
        ActivityController<VenuesListActivity> venues = Robolectric.buildActivity(VenuesListActivity.class, new Intent().putExtras(extras)).setup();
        Activity booking = next(venues.get());
        assertTrue(booking instanceof BookingActivity);
        assertEquals("Blue Bay Beach", text(booking, R.id.venue_name));
        assertEquals(day(20).format(DATE), text(booking, R.id.date));
        assertEquals("10:30", text(booking, R.id.time));
        assertEquals(analysis.referenceNumber, text(booking, R.id.reservation_code));
        final ImageView qr = booking.findViewById(R.id.reservation_qr_iv);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR drawable can appear after the screen itself, so the main thread runs until it is
        // set before decoding.
        until(() -> qr.getDrawable() != null);
        // The QR code must hold exactly the reference number shown as text on the screen.
        assertEquals(analysis.referenceNumber, qrText(qr));
        assertEquals(View.GONE, booking.findViewById(R.id.cancel).getVisibility());
        TextView action = booking.findViewById(R.id.action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(booking.getString(R.string.bookTomorrow), action.getText().toString());

        // The biometric offer, answered once, is not made again.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(booking.getString(R.string.biometric_prompt_msg), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting stores that biometrics are enabled. When the booking screen is launched again,
        // no new dialog opens, so the latest dialog is still this one.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Caldetra.preferenceHelper.hasEnabledBiometric());
        launch(BookingActivity.class, booking.getIntent().getExtras());
        assertSame(offer, ShadowDialog.getLatestDialog());

        // Book tomorrow, after a booking on day 20, fills the stored cart with an item for day 21
        // at midnight. It finishes the booking screen and starts the venues list again.
        action.performClick();
        until(booking::isFinishing);
        Intent back = shadowOf(booking).getNextStartedActivity();
        assertEquals(VenuesListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(day(21).toString() + "T00:00:00", Caldetra.preferenceHelper.getCart().shoppingCartItems.get(0).eventDate);

        // The system hands the intent to the venues list below, which opens the reservation.
        venues.newIntent(back);
        // Given that intent, the venues list starts ReservationActivity. The date text fills in
        // only once its data arrive, hence the wait.
        Activity reservation = next(venues.get());
        assertTrue(reservation instanceof ReservationActivity);
        until(() -> !text(reservation, R.id.date).isEmpty());
        assertEquals(day(21).format(DATE), text(reservation, R.id.date));

        // Left unpaid, the next day's cart is emptied.
        reservation.onBackPressed();
        // Going back clears the stored cart at once, while the backend cart is polled until it has
        // no items left.
        assertNull(Caldetra.preferenceHelper.getCart());
        until(() -> answer((ServiceListener<ShoppingCart> l) -> CartService.getCart(1, false, new CaldetraRequest<Void>(), l))
                .data.shoppingCartItems.isEmpty());
    }

    @Test
    public void spotTakenTheNextDayOffersNoBookTomorrow() throws Exception {
        loggedInUser();
        // book takes the first free asset each time. The test relies on that to make the second
        // user's day-27 spot the one the first user already holds on day 28.
        book(28, "09:00");
        // A second call registers and stores a new user with a fresh address from newEmail,
        // replacing the first one in preferences.
        loggedInUser();
        Bundle extras = book(27, "09:00");
        // Here the booking screen is reached by launching the list with the extras, with no
        // biometric flag set.
        Activity booking = next(launch(VenuesListActivity.class, extras));
        assertEquals(View.GONE, booking.findViewById(R.id.action).getVisibility());
        assertEquals(View.GONE, booking.findViewById(R.id.cancel).getVisibility());
    }
}

/*
 * Robolectric tests of the venue screen for Blue Bay Beach: picking days, putting map spots in the
 * cart, the bundle sheet, services, pictures, handing the cart over to login, and leaving the
 * screen. find walks the view tree depth-first with a Match test. dayCell, asset and bundleSheet
 * build on it to reach calendar cells, map spots by asset id, and the list inside the latest
 * bottom sheet. Loading is asynchronous, so most steps wait until the cart in preferenceHelper,
 * the shown total or a spot's status reaches the expected value. Each test that picks a day uses
 * its own day offset, so one test's cart or booking does not change the spots another test sees.
 */
package com.caldetra;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.activities.LoginActivity;
import com.caldetra.activities.ReservationActivity;
import com.caldetra.activities.StartActivity;
import com.caldetra.activities.VenueDetailsActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.Venue;
import com.caldetra.utils.Constants;
import com.caldetra.utils.Utils;
import com.caldetra.views.MapAssetView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue screen against the stand-in's Blue Bay Beach (id 1): season from 60 days ago to 200
 * days ahead, closed 3 days from today; these tests book days 40 to 47 from today; sunbeds 10 EUR (14 at weekends) with the bundles
 * Breakfast (8 EUR, 6 offered) and Lunch menu (15 EUR, 12 offered); the service "Extra towel" at 2 EUR.
 */
public class VenueDetailsActivityTest extends AppTestBase {

    /**
     * The test may throw because dayCell's test calls methods by reflection, which throws checked
     * exceptions.
     */
    private interface Match {
        boolean test(View view) throws Exception;
    }

    /**
     * Pre-order, depth-first search: the view itself is tested first, then each child in index
     * order. The first match is returned, and null if nothing in the subtree matches.
     */
    private static View find(View view, Match match) throws Exception {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The day so many days from today, as the server (EET) counts days. */
    private static CalendarDay day(int fromToday) {
        Calendar date = Utils.getNow();
        date.add(Calendar.DAY_OF_MONTH, fromToday);
        // CalendarDay here takes the month zero-based, as Calendar.MONTH gives it;
        // venueMapPushOpensTheVenueOnItsDay adds one when it prints a date.
        return CalendarDay.from(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /** The calendar's cell of the day, its month shown first. */
    private static View dayCell(VenueDetailsActivity details, final CalendarDay day) throws Exception {
        final MaterialCalendarView calendar = details.findViewById(R.id.venue_calendar);
        // The calendar only builds cells for the month it shows, so it is moved to the day's month
        // before the search.
        calendar.setCurrentDate(day);
        final Match cell = view -> {
            // Day cells are recognised by the simple class name "DayView", and their date is read
            // through a public getDate found by reflection. setAccessible lets invoke run even if
            // the class itself is not public.
            if (!view.getClass().getSimpleName().equals("DayView")) {
                return false;
            }
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return day.equals(getDate.invoke(view));
        };
        // After the wait, the search runs once more to return the cell; the wait only confirms
        // that the cell exists.
        until(() -> find(calendar, cell) != null);
        return find(calendar, cell);
    }

    private static MapAssetView asset(VenueDetailsActivity details, final int id) throws Exception {
        return (MapAssetView) find(details.findViewById(R.id.venue_map),
                view -> view instanceof MapAssetView && ((MapAssetView) view).getMapAsset().id == id);
    }

    private static void tapAsset(final VenueDetailsActivity details, final int id) throws Exception {
        // Both the spot and its picture view must exist before the click. Spots are redrawn as the
        // map loads, so the view is looked up again rather than kept.
        until(() -> asset(details, id) != null && asset(details, id).findViewById(R.id.map_asset_view_iv) != null);
        asset(details, id).findViewById(R.id.map_asset_view_iv).performClick();
    }

    private static String status(VenueDetailsActivity details, int id) throws Exception {
        return asset(details, id).getMapAsset().assetStatus;
    }

    /** The rows of the bundle sheet shown after adding a sunbed (row 0: the sunbed alone). */
    private static ListView bundleSheet(Dialog shownBefore) throws Exception {
        // The new sheet must differ from shownBefore, so a sheet from an earlier tap that is still
        // the latest dialog is not taken for the new one. Pass null for the first sheet of a test.
        until(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog() != shownBefore && ShadowDialog.getLatestDialog().isShowing());
        return (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof ListView);
    }

    private static TextView bundleRow(ListView bundles, int row, int id) {
        // Rows are built anew from the adapter, so a row can be read without the sheet laying it
        // out.
        return bundles.getAdapter().getView(row, null, bundles).findViewById(id);
    }

    private static void pickBundleRow(Dialog shownBefore, int row) throws Exception {
        bundleRow(bundleSheet(shownBefore), row, R.id.price).performClick();
    }

    private static int sunbedPrice(int fromToday) {
        int weekday = day(fromToday).getCalendar().get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday cost 14, any other day 10; days are counted with Utils.getNow's
        // clock, as in day().
        return weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? 14 : 10;
    }

    /** The colour at the middle of a spot's picture, or null while none is loaded. */
    private static Integer pictureColour(VenueDetailsActivity details, int id) throws Exception {
        return colour(asset(details, id) == null ? null : asset(details, id).findViewById(R.id.map_asset_view_iv));
    }

    /** The middle pixel of a loaded picture (the placeholders are shapes, not bitmaps), or null. */
    private static Integer colour(ImageView picture) {
        // A missing spot view or a drawable that is not a bitmap gives null, which the callers'
        // waits treat as not yet loaded.
        if (picture == null || !(picture.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The middle pixel of a 200×100 bitmap is (100, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertNear(int rgb, int pixel) {
        // Shifts 0, 8 and 16 compare blue, green and red, and each must differ by less than 8;
        // alpha is ignored. Expected 0x0E4D8C and pixel 0x104A90 differ by 4, 3 and 2, so they
        // pass.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(String.format("%06X is not %06X", pixel & 0xFFFFFF, rgb), Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 8);
        }
    }

    private static ShoppingCart cart() {
        // Null once the cart has been emptied, as leavingEmptiesTheCart checks.
        return Caldetra.preferenceHelper.getCart();
    }

    private static String shownTotal(VenueDetailsActivity details) {
        TextView total = details.findViewById(R.id.venue_cartview).findViewById(R.id.cart_total_row_total_tv);
        // Null until the cart view has its total row, which openBlueBayFromList uses as the sign
        // that the screen has loaded.
        return total == null ? null : total.getText().toString();
    }

    private static VenueDetailsActivity openBlueBayFromList() throws Exception {
        final VenuesListActivity list = launch(VenuesListActivity.class, null);
        // Integer.valueOf(1).equals gives false for a null or non-Integer tag rather than
        // throwing, so the search can pass over any view.
        final Match blueBay = view -> view.getId() == R.id.image && Integer.valueOf(1).equals(view.getTag());
        until(() -> find(list.findViewById(R.id.list), blueBay) != null);
        find(list.findViewById(R.id.list), blueBay).performClick();
        Activity next = next(list);
        assertTrue(next instanceof VenueDetailsActivity);
        final VenueDetailsActivity details = (VenueDetailsActivity) next;
        until(() -> shownTotal(details) != null);
        assertEquals("Blue Bay Beach", ((TextView) details.findViewById(R.id.venue_name)).getText().toString());
        return details;
    }

    private static void pickDay(final VenueDetailsActivity details, int fromToday) throws Exception {
        View cell = dayCell(details, day(fromToday));
        // A disabled cell is a day that cannot be booked; clicking it would start no loading, and
        // the wait below would never end.
        assertTrue(cell.isEnabled());
        cell.performClick();
        // Booking is ready once the book button is enabled and the services container has two
        // children.
        until(() -> details.findViewById(R.id.book).isEnabled()
                && ((ViewGroup) details.findViewById(R.id.venue_services)).getChildCount() == 2);
    }

    @Test
    public void guestFillsTheCartLogsInAndBooks() throws Exception {
        String email = registeredEmail();
        final VenueDetailsActivity details = openBlueBayFromList();
        pickDay(details, 40);

        // two sunbeds, the first with the Lunch menu, and an extra towel
        tapAsset(details, 1003);
        // Row 2 is the Lunch menu (row 0 is the sunbed alone, row 1 is Breakfast), so the cart
        // gains one bundle.
        pickBundleRow(null, 2);
        until(() -> cart().shoppingCartBundles.size() == 1);
        // This sheet is kept so that the next bundleSheet call waits for the sheet from the second
        // tap instead of returning this one.
        Dialog firstSheet = ShadowDialog.getLatestDialog();
        tapAsset(details, 1004);
        pickBundleRow(firstSheet, 0);
        until(() -> cart().shoppingCartItems.size() == 2);
        assertEquals(Constants.MAP_ASSET_USER_RESERVED, status(details, 1003));
        assertEquals(Constants.MAP_ASSET_USER_RESERVED, status(details, 1004));
        // The first child of the services container is the Extra towel checkbox.
        CheckBox towel = ((ViewGroup) details.findViewById(R.id.venue_services)).getChildAt(0).findViewById(R.id.service_check);
        assertEquals("Extra towel", towel.getText().toString());
        towel.performClick();
        until(() -> cart().shoppingCartServices.size() == 1);

        // the first sunbed tapped again leaves the cart with its bundle
        tapAsset(details, 1003);
        // Removing sunbed 1003 also removes its Lunch bundle and frees the spot, leaving only
        // 1004.
        until(() -> cart().shoppingCartItems.size() == 1);
        assertTrue(cart().shoppingCartBundles.isEmpty());
        assertEquals(Constants.MAP_ASSET_FREE, status(details, 1003));
        assertEquals(1004, (int) cart().shoppingCartItems.get(0).assetId);
        int sunbed = sunbedPrice(40);
        // The total is the sunbed plus the 2 EUR towel, with no bundle; on a weekday that is 10 +
        // 2, shown as "12€".
        until(() -> (sunbed + 2 + "€").equals(shownTotal(details)));
        assertTrue(towel.isChecked());

        // nobody is logged in: the login comes back here with the cart
        details.findViewById(R.id.book).performClick();
        Activity start = next(details);
        assertTrue(start instanceof StartActivity);
        // The CHECKOUT_PENDING extra is what the start screen carries when it is opened from a
        // booking attempt.
        assertTrue(start.getIntent().hasExtra(Constants.CHECKOUT_PENDING));
        start.findViewById(R.id.login).performClick();
        Activity login = next(start);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        Activity back = next(login);
        assertTrue(back instanceof VenueDetailsActivity);
        final VenueDetailsActivity again = (VenueDetailsActivity) back;
        // After login, the details screen comes back with the same total, day and reserved spot,
        // so the cart survived the round trip.
        until(() -> again.findViewById(R.id.book).isEnabled() && (sunbed + 2 + "€").equals(shownTotal(again)));
        assertEquals("Blue Bay Beach", ((TextView) again.findViewById(R.id.venue_name)).getText().toString());
        assertEquals(day(40), ((MaterialCalendarView) again.findViewById(R.id.venue_calendar)).getSelectedDate());
        until(() -> asset(again, 1004) != null);
        assertEquals(Constants.MAP_ASSET_USER_RESERVED, status(again, 1004));

        again.findViewById(R.id.book).performClick();
        Activity reservation = next(again);
        assertTrue(reservation instanceof ReservationActivity);
        // The reservation screen receives the Venue as a serializable extra.
        assertEquals("Blue Bay Beach", ((Venue) reservation.getIntent().getSerializableExtra(ReservationActivity.EXTRA_VENUE)).name);
    }

    @Test
    public void sunbedSheetOffersItAloneThenWithEachBundle() throws Exception {
        final VenueDetailsActivity details = openBlueBayFromList();
        pickDay(details, 45);
        tapAsset(details, 1002);
        ListView bundles = bundleSheet(null);
        int sunbed = sunbedPrice(45);
        // Three rows: the sunbed alone, then one row per bundle.
        assertEquals(3, bundles.getAdapter().getCount());
        assertEquals("Sunbed A2", bundleRow(bundles, 0, R.id.name).getText().toString());
        assertEquals(sunbed + "€", bundleRow(bundles, 0, R.id.price).getText().toString());
        assertEquals("+ Breakfast", bundleRow(bundles, 1, R.id.bundle_name).getText().toString());
        // Each bundle row shows the sum of its parts, then the offered price; on a weekday that is
        // "18€ 16€".
        assertEquals((sunbed + 8) + "€ " + (sunbed + 6) + "€", bundleRow(bundles, 1, R.id.price).getText().toString());
        assertEquals("+ Lunch menu", bundleRow(bundles, 2, R.id.bundle_name).getText().toString());
        // On a weekday this reads "25€ 22€".
        assertEquals((sunbed + 15) + "€ " + (sunbed + 12) + "€", bundleRow(bundles, 2, R.id.price).getText().toString());

        bundleRow(bundles, 1, R.id.price).performClick();
        // Picking Breakfast charges the offered price: 10 + 6, shown as "16€", on a weekday.
        until(() -> cart().shoppingCartBundles.size() == 1 && (sunbed + 6 + "€").equals(shownTotal(details)));
        assertEquals("Breakfast", cart().shoppingCartBundles.get(0).Name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void servedPicturesShowAndAPickedSpotItsOwn() throws Exception {
        Caldetra.preferenceHelper.setImageBaseUrl(backend().imagesUrl()); // the status call's ImagesUrl, as the Splash stores it
        final VenueDetailsActivity details = openBlueBayFromList();
        // Both pictures are awaited because image loading is asynchronous and colour() returns
        // null until a bitmap is set.
        until(() -> colour(details.findViewById(R.id.venue_images).findViewById(R.id.image)) != null
                && colour(details.findViewById(R.id.venue_facilities).findViewById(R.id.icon)) != null);
        assertNear(0x0E4D8C, colour(details.findViewById(R.id.venue_images).findViewById(R.id.image))); // images/bluebay_1.jpg
        assertNear(0x1E88E5, colour(details.findViewById(R.id.venue_facilities).findViewById(R.id.icon))); // images/facility_wifi.png
        pickDay(details, 46);
        until(() -> pictureColour(details, 1001) != null);
        // The colour of the free spot's picture is taken before the tap.
        final int free = pictureColour(details, 1001);
        tapAsset(details, 1001);
        // free is an int, so != unboxes the Integer and compares values, not references. The wait
        // ends when the picked spot shows a different picture.
        until(() -> pictureColour(details, 1001) != null && pictureColour(details, 1001) != free);
    }

    private static void otherCart(boolean add, String session, int assetId, int fromToday) {
        final CaldetraRequest<ShoppingCartRequest> request = new CaldetraRequest<>();
        // An empty session starts a new cart session; a stored session makes the call act on that
        // session's cart.
        request.session = session;
        request.data = new ShoppingCartRequest();
        request.data.venueId = 1;
        request.data.assetId = assetId;
        request.data.eventDate = Utils.stringFromDate(day(fromToday).getCalendar(), "yyyy-MM-dd");
        // A null code means the add or remove succeeded.
        assertNull(answer((ServiceListener<EventCart> l) -> {
            if (add) {
                CartService.addItem(1, request, l);
            } else {
                CartService.removeItem(1, request, l);
            }
        }).code);
    }

    /** A spot held in another guest's cart is dimmed, and shows fully again once that cart lets it go. */
    @Test
    public void spotLetGoByAnotherCartShowsFullyAgain() throws Exception {
        final VenueDetailsActivity details = openBlueBayFromList();
        String mine = Caldetra.preferenceHelper.getSession();
        otherCart(true, "", 1002, 47);
        // The add leaves the new session in preferences, so it is read here as the other guest's
        // session and the screen's own session is put back straight away.
        String other = Caldetra.preferenceHelper.getSession();
        Caldetra.preferenceHelper.saveSession(mine);
        pickDay(details, 47);
        until(() -> asset(details, 1002) != null && asset(details, 1002).findViewById(R.id.map_asset_view_iv) != null);
        assertEquals("Reserved", status(details, 1002));
        // A spot held in another cart shows at exactly half opacity; the delta of 0 allows no
        // tolerance.
        assertEquals(0.5f, asset(details, 1002).findViewById(R.id.map_asset_view_iv).getAlpha(), 0);

        otherCart(false, other, 1002, 47);
        // The remove also changes the stored session, so this screen's session is restored again
        // before the next tap.
        Caldetra.preferenceHelper.saveSession(mine);
        // Adding another spot makes the screen call the server again, and 1002's new status is
        // then awaited.
        tapAsset(details, 1003);
        pickBundleRow(null, 0);
        until(() -> Constants.MAP_ASSET_FREE.equals(status(details, 1002)));
        assertEquals(1f, asset(details, 1002).findViewById(R.id.map_asset_view_iv).getAlpha(), 0);
    }

    @Test
    public void venueMapPushOpensTheVenueOnItsDay() throws Exception {
        loggedInUser();
        PushMessage push = new PushMessage();
        push.id = "venue-map-push";
        push.type = PushMessage.TYPE_DEEP_LINK;
        push.action = PushMessage.ACTION_VENUE_MAP;
        push.venueId = "1";
        // The date is printed as yyyy-MM-dd, with one added to the zero-based month.
        push.bookableDate = String.format("%d-%02d-%02d", day(44).getYear(), day(44).getMonth() + 1, day(44).getDay());
        ArrayList<PushMessage> notifications = new ArrayList<>();
        notifications.add(push);
        Caldetra.preferenceHelper.setNotifications(notifications);
        // The active push id names the stored notification that the venues list acts on when it
        // starts.
        Caldetra.preferenceHelper.setActivePushId(push.id);

        // The venues list moves straight on to the venue screen, so next returns the details
        // screen with no tap.
        final VenueDetailsActivity details = (VenueDetailsActivity) next(launch(VenuesListActivity.class, null));
        until(() -> details.findViewById(R.id.book).isEnabled());
        assertEquals(day(44), ((MaterialCalendarView) details.findViewById(R.id.venue_calendar)).getSelectedDate());
        // The active push id is cleared once the push has been handled.
        assertNull(Caldetra.preferenceHelper.getActivePushId());
    }

    @Test
    public void closedDayCannotBePicked() throws Exception {
        VenueDetailsActivity details = openBlueBayFromList();
        assertTrue(dayCell(details, day(2)).isEnabled());
        // Day 3 is the venue's closed day and cannot be picked, while day 2 can.
        assertFalse(dayCell(details, day(3)).isEnabled());
    }

    @Test
    public void venueIdFromAnInvalidatedReservationLoadsTheVenue() throws Exception {
        Bundle extras = new Bundle();
        // Only the id and name are passed, with no Venue object, so the screen must load the venue
        // itself.
        extras.putInt(VenueDetailsActivity.EXTRA_VENUE_ID, 1);
        extras.putString(VenueDetailsActivity.EXTRA_VENUE_NAME, "Blue Bay Beach");
        final VenueDetailsActivity details = launch(VenueDetailsActivity.class, extras);
        until(() -> shownTotal(details) != null);
        assertEquals("Blue Bay Beach", ((TextView) details.findViewById(R.id.venue_name)).getText().toString());
        pickDay(details, 41);
        tapAsset(details, 1005);
        // The tap alone puts the sunbed in the cart; its bundle sheet is left unanswered.
        until(() -> cart().shoppingCartItems.size() == 1);
        assertEquals(Constants.MAP_ASSET_USER_RESERVED, status(details, 1005));
    }

    @Test
    public void leavingEmptiesTheCart() throws Exception {
        VenueDetailsActivity details = openBlueBayFromList();
        pickDay(details, 43);
        tapAsset(details, 1006);
        until(() -> cart().shoppingCartItems.size() == 1);
        details.onBackPressed();
        assertTrue(details.isFinishing());
        // Leaving clears the cart in preferences at once.
        assertNull(cart());
        // The server's cart is emptied asynchronously, so it is awaited after the local check.
        until(() -> answer((ServiceListener<ShoppingCart> l) -> CartService.getCart(1, false, new CaldetraRequest<Void>(), l))
                .data.shoppingCartItems.isEmpty());
    }

    @Test
    public void bookingAnEmptyCartShowsTheServerError() throws Exception {
        VenueDetailsActivity details = openBlueBayFromList();
        pickDay(details, 42);
        details.findViewById(R.id.book).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(details.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        // The server refuses an empty cart, so no next activity is started and only the generic
        // error toast shows.
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}

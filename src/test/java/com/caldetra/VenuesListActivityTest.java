/*
 * Drives the venues list screen under Robolectric and reads it back as plain strings. loadedList
 * launches the list and waits for its first bound rows. rows turns the RecyclerView's attached
 * children into one string each, so a whole layout can be checked with a single assertEquals.
 * Because only laid-out children are read, what rows returns depends on the screen size that each
 * test sets through its qualifiers. The booking test first gets credits and makes two bookings
 * through the REST services by way of answer. It then fetches the user's bookings and hands them
 * to TodayBookingsListActivity in the extra the screen reads.
 */
package com.caldetra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.activities.TodayBookingsListActivity;
import com.caldetra.activities.VenueCatalogActivity;
import com.caldetra.activities.VenueCatalogListActivity;
import com.caldetra.activities.VenueDetailsActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.BookingService;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.api.VenueService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.BookingsResponse;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.MapAsset;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.SimpleRequest;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.VenueMap;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.utils.Utils;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The venues list: its sections, a venue opened, the search, and today's bookings list.
 */
public class VenuesListActivityTest extends AppTestBase {

    /**
     * Launches with no extras and passes until a check that the RecyclerView holds at least one
     * child, so callers start from bound venues rather than an empty list.
     */
    private static VenuesListActivity loadedList() {
        final VenuesListActivity list = launch(VenuesListActivity.class, null);
        until(() -> ((RecyclerView) list.findViewById(R.id.list)).getChildCount() > 0);
        return list;
    }

    /**
     * The rows shown: a top venue as "*name", a section title as "-title", any other venue by name.
     */
    private static List<String> rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.list);
        // Any pending layout pass has to run before children and their widths are read; after a
        // scroll or an adapter change, widths could otherwise be stale or zero.
        until(() -> !view.isLayoutRequested());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            TextView name = row.findViewById(R.id.name);
            // A row without R.id.name is taken as a section header whose root view is itself the
            // TextView; any other nameless row would throw ClassCastException here. A venue row
            // whose image is as wide as the row gets the "*" prefix, so a full-width Blue Bay
            // Beach card reads "*Blue Bay Beach".
            rows.add(name == null ? "-" + ((TextView) row).getText()
                    : (row.findViewById(R.id.image).getWidth() == row.getWidth() ? "*" : "") + name.getText());
        }
        return rows;
    }

    /**
     * The 1400dp height lets all seven rows (three top venues, two section titles and two other
     * venues) be laid out at once; on a shorter screen the later rows are not children yet and the
     * comparison fails.
     */
    @Test
    @Config(qualifiers = "h1400dp")
    public void listsTheSectionsAndOpensAVenue() throws Exception {
        VenuesListActivity list = loadedList();
        assertEquals(Arrays.asList("*Blue Bay Beach", "*Myrtle Shore", "*Olive Reef Beach", "-New beaches", "Golden Sands Club", "-Coming soon", "Cedar Cove"), rows(list));

        RecyclerView view = list.findViewById(R.id.list);
        // Index 4 of the rows asserted above is "Golden Sands Club", so clicking its image must
        // open the details of venue 2.
        view.getChildAt(4).findViewById(R.id.image).performClick();
        Activity details = next(list);
        assertTrue(details instanceof VenueDetailsActivity);
        // The venue travels to the details screen as a Serializable extra, so its fields can be
        // checked without querying the details views.
        Venue venue = (Venue) details.getIntent().getSerializableExtra(VenueDetailsActivity.EXTRA_VENUE);
        assertEquals(2, (int) venue.id);
        assertEquals("Glyfada, Athens Riviera", venue.areaAddress);
    }

    /**
     * A caldetra:// link from another app opens its https page in the web view when the page is
     * one of the app's own, and nothing else.
     */
    @Test
    public void linkFromOutsideOpensOnlyTheAppsOwnPages() throws Exception {
        // The caldetra scheme is swapped for https while host and path are kept. The second link's
        // host is not the app's, so no screen may follow within 1000.
        VenuesListActivity list = Screens.launch(VenuesListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("caldetra://bookingapp.example/Texts/AppTerms_EN.html")));
        Activity page = next(list);
        assertTrue(page instanceof FinestWebViewActivity);
        assertEquals("https://bookingapp.example/Texts/AppTerms_EN.html", page.getIntent().getStringExtra(FinestWebViewActivity.EXTRA_URL));
        list = Screens.launch(VenuesListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("caldetra://pages.example/offer")));
        assertNull(Screens.nextWithin(list, 1000));
    }

    /**
     * On a phone's screen, laid out and drawn as on a device, the search field shows once the list
     * is dragged past the first venue's button.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void searchShowsHitsOrSaysNothingFoundAndAnEmptyQueryRestoresTheList() throws Exception {
        VenuesListActivity list = loadedList();
        final EditText search = list.findViewById(R.id.search);
        final RecyclerView view = list.findViewById(R.id.list);
        // Window coordinates of the action button and of the list's top give the distance to
        // scroll. For example, a button 250 px below the list top means checks at 0, 10, …, 250,
        // which is 26 checks and 260 px scrolled in total.
        int[] button = new int[2], top = new int[2];
        list.findViewById(R.id.action).getLocationInWindow(button);
        view.getLocationInWindow(top);
        for (int scrolled = 0; scrolled <= button[1] - top[1]; scrolled += 10) {
            // Checked before each step, so the field must stay hidden up to and including the step
            // that reaches the button's offset, and only the final scroll past it may show the
            // field.
            assertEquals(View.GONE, search.getVisibility());
            view.scrollBy(0, 10);
            // The layout after each scroll has to run before the next visibility check, since the
            // field's visibility follows the list's new offset.
            until(() -> !view.isLayoutRequested());
        }
        assertEquals(View.VISIBLE, search.getVisibility());

        // "atlantis" matches no venue, so the empty view must show and the list must hold no rows.
        search.setText("atlantis");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View empty = list.findViewById(R.id.empty_list_parent);
        until(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(rows(list).isEmpty());

        // "glyfada" hits only the venue whose area address begins with Glyfada in the first test.
        search.setText("glyfada");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The rows are polled until they match, because the hits replace the full list only after
        // the search is sent.
        until(() -> rows(list).equals(Arrays.asList("Golden Sands Club")));
        assertEquals(View.GONE, empty.getVisibility());

        // Emptying the text without any IME action is enough: the field hides and the full list,
        // top venue first, is back by the very next assertions.
        search.setText("");
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("*Blue Bay Beach", rows(list).get(0));
    }

    /**
     * Books the first free sunbed of the venue on the day, paid with credits.
     */
    private static void book(int venueId, String day) {
        final CaldetraRequest<SimpleRequest> mapRequest = new CaldetraRequest<>();
        mapRequest.data = new SimpleRequest();
        mapRequest.data.id = venueId;
        mapRequest.data.date = day;
        // The venue's map for that day supplies the assets and their statuses, from which a spot
        // is picked.
        VenueMap map = answer((ServiceListener<VenueMap> l) -> VenueService.getVenueMap(1, mapRequest, l)).data;
        final CaldetraRequest<ShoppingCartRequest> add = new CaldetraRequest<>();
        add.data = new ShoppingCartRequest();
        add.data.venueId = venueId;
        add.data.eventDate = day;
        // The null check keeps the first Free Sunbed; later matches do not overwrite it. If none
        // matches, the cart request goes out with no asset id.
        for (MapAsset asset : map.assets) {
            if (add.data.assetId == null && "Free".equals(asset.assetStatus) && "Sunbed".equals(asset.type)) {
                add.data.assetId = asset.id;
            }
        }
        // A null response code is what counts as success here; any code fails the test before
        // checkout.
        assertNull(answer((ServiceListener<EventCart> l) -> CartService.addItem(1, add, l)).code);
        final CaldetraRequest<CheckoutRequest> checkout = new CaldetraRequest<>();
        // An empty CheckoutRequest checks out whatever the session's cart holds, here the sunbed
        // just added.
        checkout.data = new CheckoutRequest();
        assertNotNull(answer((ServiceListener<Booking> l) -> CartService.checkout(1, checkout, l)).data);
    }

    /**
     * The venues list's button opens this list for bookings of today at two venues or more (its
     * bookings at one venue count once). Blue Bay's spots of today are kept for other tests, so
     * the bookings at both venues are made for a later day and handed to the list as the button
     * hands them.
     */
    @Test
    public void todayBookingsOpenTheirVenuesCatalogs() throws Exception {
        loggedInUser();
        final CaldetraRequest<RedeemCreditsRequest> redeem = new CaldetraRequest<>();
        redeem.data = new RedeemCreditsRequest();
        // Redeeming this code gives the credits that the two checkouts in book spend.
        redeem.data.code = "BEACH50";
        assertNull(answer((ServiceListener<Void> l) -> UserService.redeemCredits(1, redeem, l)).code);
        Calendar day = Utils.getNow();
        // Six days ahead, for the reason given in the test's comment; both bookings use the same
        // yyyy-MM-dd day.
        day.add(Calendar.DAY_OF_YEAR, 6);
        book(1, Utils.stringFromDate(day, "yyyy-MM-dd"));
        book(2, Utils.stringFromDate(day, "yyyy-MM-dd"));
        // An empty request fetches all of the logged-in user's bookings, including the two just
        // made.
        ArrayList<Booking> bookings = answer((ServiceListener<BookingsResponse> l) -> BookingService.getBookings(1, new CaldetraRequest<>(), l)).data.bookings;

        Bundle extras = new Bundle();
        extras.putSerializable(TodayBookingsListActivity.ARG_BOOKINGS, bookings);
        TodayBookingsListActivity today = launch(TodayBookingsListActivity.class, extras);
        // The date label is today's date as dd/MM/yyyy followed by a trailing space, so the
        // expected text keeps that space.
        assertEquals(Utils.stringFromDate(Utils.getNow(), "dd/MM/yyyy "), ((TextView) today.findViewById(R.id.venue_date_tv)).getText().toString());
        ListView listView = today.findViewById(R.id.list);
        // Two rows, one per venue, as the bookings are grouped by venue.
        assertEquals(2, listView.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // getView with no recycled view builds a fresh row, and clicking it starts the screen
            // that next then returns.
            View row = listView.getAdapter().getView(i, null, listView);
            listView.performItemClick(row, i, listView.getAdapter().getItemId(i));
            Activity catalogs = next(today);
            // Golden Sands Club opens the list of its catalogs, with a left toolbar action wired.
            // The other venue opens a single catalog titled "Beach bar menu".
            if ("Golden Sands Club".equals(((TextView) row.findViewById(R.id.venue)).getText().toString())) {
                assertTrue(catalogs instanceof VenueCatalogListActivity);
                assertEquals("Golden Sands Club", ((TextView) catalogs.findViewById(R.id.actionbar_title)).getText().toString());
                assertTrue(catalogs.findViewById(R.id.toolbar_left_action).hasOnClickListeners());
            } else {
                assertTrue(catalogs instanceof VenueCatalogActivity);
                assertEquals("Beach bar menu", ((TextView) catalogs.findViewById(R.id.actionbar_title)).getText().toString());
            }
        }
        // The close button must finish the screen itself, not only the catalogs it opened.
        today.findViewById(R.id.catalog_close_fab).performClick();
        assertTrue(today.isFinishing());
    }
}

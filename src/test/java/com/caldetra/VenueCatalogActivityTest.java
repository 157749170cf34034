/*
 * Tests of the venues list's catalogs button for a logged-in user who has a booking for today.
 * bookToday sets up that booking straight through the services before any screen opens: it redeems
 * credits, adds the first spot the server accepts, then checks out. tapCatalogsButton launches the
 * list, waits for the button to show, clicks it and returns the activity that opens. With one
 * catalog the catalog screen opens at once; with several, a list of catalogs comes first.
 */
package com.caldetra;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.activities.VenueCatalogActivity;
import com.caldetra.activities.VenueCatalogListActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.api.CartService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.Booking;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.EventCart;
import com.caldetra.rest.models.ShoppingCartRequest;
import com.caldetra.rest.models.requests.CheckoutRequest;
import com.caldetra.rest.models.requests.RedeemCreditsRequest;
import com.caldetra.utils.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalogs button of the venues list, for a user with a booking for today: Blue Bay Beach has
 * one catalog in the seed, Golden Sands Club two.
 */
public class VenueCatalogActivityTest extends AppTestBase {

    /**
     * Books today's first free spot of the given ones, paid with credits.
     */
    private static void bookToday(int venueId, int... assetIds) {
        final CaldetraRequest<RedeemCreditsRequest> redeem = new CaldetraRequest<>();
        redeem.data = new RedeemCreditsRequest();
        redeem.data.code = "BEACH50";
        // A null code in the answer means no error. The same test is used when adding items below,
        // and the credits must be in place before checkout can be paid.
        assertNull(answer((ServiceListener<Void> l) -> UserService.redeemCredits(1, redeem, l)).code);

        boolean added = false;
        // The loop stops at the first spot the server accepts. If 1001 and 1002 are refused and
        // 1003 is accepted, 1004 onwards are never tried, so only one spot is booked.
        for (int i = 0; i < assetIds.length && !added; i++) {
            final CaldetraRequest<ShoppingCartRequest> add = new CaldetraRequest<>();
            add.data = new ShoppingCartRequest();
            add.data.venueId = venueId;
            add.data.assetId = assetIds[i];
            // The date is today by Utils.getNow, formatted yyyy-MM-dd.
            add.data.eventDate = Utils.stringFromDate(Utils.getNow(), "yyyy-MM-dd");
            added = answer((ServiceListener<EventCart> l) -> CartService.addItem(1, add, l)).code == null;
        }
        assertTrue("No free spot today", added);

        final CaldetraRequest<CheckoutRequest> checkout = new CaldetraRequest<>();
        checkout.data = new CheckoutRequest();
        // Checkout must return a Booking; without one, the catalogs button would have no booking
        // for today to go on.
        assertNotNull(answer((ServiceListener<Booking> l) -> CartService.checkout(1, checkout, l)).data);
    }

    private static Activity tapCatalogsButton() throws Exception {
        final VenuesListActivity list = launch(VenuesListActivity.class, null);
        // The click waits until the button is visible.
        until(() -> list.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.fab).performClick();
        // Returns whichever activity the click started, so each test checks its type before
        // relying on it.
        return next(list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void oneCatalogOpensDirectly() throws Exception {
        loggedInUser();
        bookToday(1, 1001, 1002, 1003, 1004, 1005, 1006);

        Activity catalog = tapCatalogsButton();
        assertTrue(catalog instanceof VenueCatalogActivity);
        assertEquals("Beach bar menu", text(catalog, R.id.actionbar_title));
        assertEquals("Drinks and snacks served to your sunbed", text(catalog, R.id.description));
        // The catalog text lists each item as its name followed by its price.
        assertTrue(text(catalog, R.id.catalog).contains("Freddo espresso 4.00"));
        // Opened from the venues list, it has no back action.
        assertFalse(catalog.findViewById(R.id.toolbar_left_action).hasOnClickListeners());
    }

    @Test
    public void severalCatalogsOpenThroughTheList() throws Exception {
        loggedInUser();
        bookToday(2, 2001, 2002, 2003, 2004);

        Activity catalogs = tapCatalogsButton();
        assertTrue(catalogs instanceof VenueCatalogListActivity);
        assertEquals("Golden Sands Club", text(catalogs, R.id.actionbar_title));
        ListView listView = (ListView) catalogs.findViewById(R.id.list);
        assertEquals(2, listView.getAdapter().getCount());
        // Row 1 is built anew from the adapter, without the list being laid out. That same view,
        // with position 1 and its adapter id, is then passed to performItemClick.
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Cocktails", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Signature drinks", ((TextView) row.findViewById(R.id.description)).getText().toString());

        listView.performItemClick(row, 1, listView.getAdapter().getItemId(1));
        Activity catalog = next(catalogs);
        assertTrue(catalog instanceof VenueCatalogActivity);
        assertEquals("Cocktails", text(catalog, R.id.actionbar_title));
        assertTrue(text(catalog, R.id.catalog).contains("Aperol spritz 11.00"));
        // Opened from the catalog list, the left toolbar action does act, and it finishes the
        // catalog so the list shows again.
        catalog.findViewById(R.id.toolbar_left_action).performClick();
        assertTrue(catalog.isFinishing());
    }
}

/*
 * Tests the venues map screen's search and its filters screen. The same filters are also checked
 * one level lower, in the request objects and the REST search service. rows reads every filter row
 * through the adapter, openFilters opens the filters screen from the map, and apply confirms it
 * and then delivers its result to the map by hand through Robolectric's shadows, since Robolectric
 * does not pass results between activities by itself. request and found build SearchRequest
 * objects directly and send them with SearchService through answer, so the request fields and the
 * venues they return can be asserted without the screens.
 */
package com.caldetra;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.activities.FiltersActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.activities.VenuesMapActivity;
import com.caldetra.rest.api.SearchService;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.Facility;
import com.caldetra.rest.models.SearchResultObject;
import com.caldetra.rest.models.Venue;
import com.caldetra.rest.models.requests.SearchRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venues map: its map never gets ready under Robolectric, so its markers are not shown; its
 * search and filters are.
 */
public class VenuesMapActivityTest extends AppTestBase {

    /**
     * The filter rows shown, a checked one as "+name".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows off screen
            // are read too and reflect the adapter's current checked state.
            View row = list.getAdapter().getView(i, null, list);
            rows.add((((CheckBox) row.findViewById(R.id.filter_checkbox)).isChecked() ? "+" : "")
                    + ((TextView) row.findViewById(R.id.filter_name)).getText());
        }
        return rows;
    }

    private static FiltersActivity openFilters(VenuesMapActivity map) throws Exception {
        map.findViewById(R.id.map_filters).performClick();
        // The cast throws ClassCastException if the click started any screen other than the
        // filters screen.
        return (FiltersActivity) next(map);
    }

    /**
     * Applies the filters as the user sees them and hands the result back to the map.
     */
    private static void apply(VenuesMapActivity map, FiltersActivity filters) {
        filters.findViewById(R.id.search_apply_filters).performClick();
        assertTrue(filters.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        // The filters screen's own intent stands in as the request intent. Its result code and
        // data reach the map as if the system had returned them.
        shadowOf(map).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // The map shows a dialog while it applies the filters, so the test goes on only once the
        // latest dialog is no longer showing.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static int filterIcon(VenuesMapActivity map) {
        // Robolectric's shadow tells which resource the drawable came from, so the icon state can
        // be compared against R.drawable ids.
        return shadowOf(((ImageView) map.findViewById(R.id.map_filters)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchesAndAppliesTheFiltersPickedOnTheFiltersScreen() throws Exception {
        final VenuesListActivity list = launch(VenuesListActivity.class, null);
        until(() -> ((RecyclerView) list.findViewById(R.id.list)).getChildCount() > 0);
        list.findViewById(R.id.toolbar_right_action).performClick();
        VenuesMapActivity map = (VenuesMapActivity) next(list);
        // The map is opened from the list's right toolbar action and must receive seven venues in
        // its extra.
        assertEquals(7, ((ArrayList<?>) map.getIntent().getSerializableExtra(VenuesMapActivity.EXTRA_VENUE_LIST)).size());

        EditText search = map.findViewById(R.id.search);
        search.setText("riviera");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // ShadowToast gives null when no toast was shown, so the "riviera" search must finish
        // without a toast message.
        assertNull(ShadowToast.getLatestToast());

        FiltersActivity filters = openFilters(map);
        ListView rows = filters.findViewById(R.id.search_filter_lv);
        assertEquals(Arrays.asList("Open now", "Wifi", "Parking", "Restaurant", "Kids Area", "Pool"), rows(rows));
        // Row 1 (Wifi) is clicked twice and so ends unchecked; only Open now (0) and Pool (5) stay
        // checked. The position is passed as the item id as well.
        for (int position : new int[] {0, 5, 1, 1}) {
            rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        }
        assertEquals(Arrays.asList("+Open now", "Wifi", "Parking", "Restaurant", "Kids Area", "+Pool"), rows(rows));
        apply(map, filters);
        // With any filter applied, the map's icon switches to its "on" drawable.
        assertEquals(R.drawable.filter_icon_on, filterIcon(map));
        assertNull(ShadowToast.getLatestToast());

        // The filters screen opens again with the applied ones checked; cleared and applied, the
        // map's filter icon goes off.
        filters = openFilters(map);
        rows = filters.findViewById(R.id.search_filter_lv);
        assertEquals(Arrays.asList("+Open now", "Wifi", "Parking", "Restaurant", "Kids Area", "+Pool"), rows(rows));
        // Clearing unchecks every row in place; the same ListView is read again right after.
        filters.findViewById(R.id.clear_filters_btn).performClick();
        assertEquals(Arrays.asList("Open now", "Wifi", "Parking", "Restaurant", "Kids Area", "Pool"), rows(rows));
        apply(map, filters);
        assertEquals(R.drawable.filter_icon_off, filterIcon(map));
    }

    private static SearchRequest request(String text, String... checked) {
        ArrayList<Facility> filters = new ArrayList<>();
        // Only four facilities are offered, so checked names outside them, such as Restaurant,
        // have no effect.
        for (String name : Arrays.asList("Open now", "Wifi", "Parking", "Pool")) {
            Facility filter = new Facility();
            filter.name = name;
            filter.setChecked(Arrays.asList(checked).contains(name));
            filters.add(filter);
        }
        SearchRequest request = new SearchRequest(text);
        // addFilters turns the checked facilities into the request's openOnly and filters fields,
        // as the next test spells out.
        request.addFilters(filters, RuntimeEnvironment.getApplication());
        return request;
    }

    private static List<String> found(String text, String... checked) {
        final CaldetraRequest<SearchRequest> request = new CaldetraRequest<>();
        request.data = request(text, checked);
        List<String> names = new ArrayList<>();
        // Hits keep the order of the response, and each one is turned into a Venue so its name can
        // be compared.
        for (SearchResultObject hit : answer((ServiceListener<List<SearchResultObject>> l) -> SearchService.getSearchResults(1, request, l)).data) {
            names.add(Venue.from(hit).name);
        }
        return names;
    }

    /**
     * "Open now" keeps the venues open today; the other checked filters must all be met.
     */
    @Test
    public void searchRequestsCarryTheCheckedFilters() {
        SearchRequest request = request("", "Open now", "Wifi", "Pool");
        assertEquals(Boolean.TRUE, request.openOnly);
        // Open now does not go into the filters text; the remaining checked names are joined with
        // "|" in list order, giving "Wifi|Pool".
        assertEquals("Wifi|Pool", request.filters);
        request = request("");
        // With nothing checked, both fields stay null rather than false or empty.
        assertNull(request.openOnly);
        assertNull(request.filters);

        // Parking alone leaves two venues. Adding Open now drops Cedar Cove, and Wifi with Pool
        // must both hold, which leaves Golden Sands Club.
        assertEquals(Arrays.asList("Blue Bay Beach", "Cedar Cove"), found("", "Parking"));
        assertEquals(Arrays.asList("Blue Bay Beach"), found("", "Open now", "Parking"));
        assertEquals(Arrays.asList("Golden Sands Club"), found("", "Wifi", "Pool"));
        // Text alone with no filters matches the two venues on the riviera.
        assertEquals(Arrays.asList("Blue Bay Beach", "Golden Sands Club"), found("riviera"));
    }
}

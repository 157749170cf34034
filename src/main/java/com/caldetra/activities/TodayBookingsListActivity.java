/*
 * Shows the bookings passed in the launching intent under ARG_BOOKINGS, under a header with the
 * current date. Tapping a booking opens the list of its venue catalogs when it has more than one,
 * otherwise that single catalog directly. Both floating buttons act as back. Without the extra,
 * the buttons still work but the date and list are not filled.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caldetra.R;
import com.caldetra.adapters.BookingsAdapter;
import com.caldetra.rest.models.Booking;
import com.caldetra.utils.ActivityHelper;
import com.caldetra.utils.Utils;

import java.util.ArrayList;

public class TodayBookingsListActivity extends CaldetraBaseActivity {
    public static final String ARG_BOOKINGS = "ARG_BOOKINGS";

    private ArrayList<Booking> mBookings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_bookings_list);

        FloatingActionButton backFab = (FloatingActionButton) findViewById(R.id.catalog_back_fab);
        FloatingActionButton closeFab = (FloatingActionButton) findViewById(R.id.catalog_close_fab);

        backFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        closeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Everything below depends on the serialized list; the cast is unchecked, so the extra
        // must hold an ArrayList of Booking.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_BOOKINGS)) {
            mBookings = (ArrayList<Booking>) getIntent().getExtras().getSerializable(ARG_BOOKINGS);

            TextView dateTv = (TextView) findViewById(R.id.venue_date_tv);
            // Formats the current time as day/month/year, keeping the trailing space that the
            // pattern contains.
            dateTv.setText(Utils.stringFromDate(Utils.getNow(), "dd/MM/yyyy "));
            ListView listView = (ListView) findViewById(R.id.list);
            BookingsAdapter adapter = new BookingsAdapter(getApplicationContext());
            adapter.setItems(mBookings);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // The tapped position indexes mBookings directly, since the adapter shows
                    // items in that order. Two or more catalogs open the catalog list with the
                    // venue name and a back button; otherwise the first catalog opens on its own
                    // screen.
                    if (mBookings.get(i).venueCatalogs.size() > 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(VenueCatalogListActivity.ARG_CATALOGS, mBookings.get(i).venueCatalogs);
                        bundle.putString(VenueCatalogListActivity.ARG_VENUE_NAME, mBookings.get(i).venueName);
                        bundle.putBoolean(VenueCatalogListActivity.ARG_HAS_BACK_BTN, true);
                        ActivityHelper.launch(TodayBookingsListActivity.this, VenueCatalogListActivity.class, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(VenueCatalogActivity.ARG_CATALOG, mBookings.get(i).venueCatalogs.get(0));
                        ActivityHelper.launch(TodayBookingsListActivity.this, VenueCatalogActivity.class, bundle);
                    }
                }
            });
        }
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}

/*
 * Reads a list of catalogs and a venue name from the intent, shows the catalogs in a ListView and
 * opens VenueCatalogActivity for the tapped row. One list instance backs both the adapter and the
 * click handler, so the clicked position i maps straight to mCatalogs.get(i). Every catalog opened
 * from here is asked to show its back action.
 */
package com.caldetra.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.R;
import com.caldetra.rest.models.VenueCatalog;
import com.caldetra.utils.ActivityHelper;

import java.util.ArrayList;

/**
 * Lists the catalogs of one venue, passed in ARG_CATALOGS, under the venue's name; a tapped row
 * opens that catalog.
 */
public class VenueCatalogListActivity extends CaldetraBaseActivity {
    /**
     * Extra keys the caller fills; ARG_CATALOGS must hold an ArrayList of VenueCatalog, since the
     * value is cast to that type.
     */
    public static final String ARG_CATALOGS = "ARG_CATALOGS";
    public static final String ARG_VENUE_NAME = "ARG_VENUE_NAME";
    public static final String ARG_HAS_BACK_BTN = "ARG_HAS_BACK_BTN";

    private ArrayList<VenueCatalog> mCatalogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_catalog_list);
        actionBarInit(getIntent().getStringExtra(ARG_VENUE_NAME));

        // The back action shows only when the caller asks for it; otherwise the system back
        // closes the screen.
        if (getIntent().getBooleanExtra(ARG_HAS_BACK_BTN, false)) {
            setLeftAction(R.drawable.ic_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Unchecked cast of the serializable extra; the intent must carry its extras, because
        // getExtras() is dereferenced directly.
        mCatalogs = (ArrayList<VenueCatalog>) getIntent().getExtras().getSerializable(ARG_CATALOGS);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<VenueCatalog>(this, R.layout.list_item_venue_catalog, mCatalogs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a non-null convertView is reused and only its two texts are
                // rewritten.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_venue_catalog, parent, false);
                }
                VenueCatalog catalog = getItem(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(catalog.title);
                ((TextView) convertView.findViewById(R.id.description)).setText(catalog.description);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The catalog is taken by the clicked position from the same list the adapter
                // shows.
                bundle.putSerializable(VenueCatalogActivity.ARG_CATALOG, mCatalogs.get(i));
                // The back action is always requested, so a catalog opened from this list shows it
                // even when the list itself was started without one.
                bundle.putBoolean(VenueCatalogActivity.ARG_HAS_BACK_BTN, true);
                ActivityHelper.launch(VenueCatalogListActivity.this, VenueCatalogActivity.class, bundle);
            }
        });
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}

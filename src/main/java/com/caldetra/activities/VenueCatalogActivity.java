package com.caldetra.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.caldetra.R;
import com.caldetra.rest.models.VenueCatalog;

/**
 * Shows one venue catalog, passed in ARG_CATALOG: its title in the bar, its description, and the
 * catalog itself, which the server may send as HTML.
 */
public class VenueCatalogActivity extends CaldetraBaseActivity {
    /**
     * Holds a VenueCatalog; VenueCatalogListActivity puts the tapped one here.
     */
    public static final String ARG_CATALOG = "ARG_CATALOG";
    public static final String ARG_HAS_BACK_BTN = "ARG_HAS_BACK_BTN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_catalog);

        // ARG_CATALOG is required: without extras or the catalog, this line or the next one
        // throws.
        VenueCatalog catalog = (VenueCatalog) getIntent().getExtras().getSerializable(ARG_CATALOG);
        actionBarInit(catalog.title);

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

        ((TextView) findViewById(R.id.description)).setText(catalog.description);
        ((TextView) findViewById(R.id.catalog)).setText(Html.fromHtml(catalog.catalog));
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}

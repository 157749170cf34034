/*
 * Lets the user toggle facility filters and hands the whole list back. The list arrives as a
 * Serializable extra. Tapping a row flips that Facility's checked flag and redraws, clear unchecks
 * every item, and apply returns the list under VenuesMapActivity.APPLIED_FILTERS with RESULT_OK.
 * Leaving any other way sets no result here.
 */
package com.caldetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.caldetra.R;
import com.caldetra.adapters.SearchFiltersAdapter;
import com.caldetra.rest.models.Facility;

import java.util.ArrayList;

public class FiltersActivity extends CaldetraBaseActivity {
    public static final String ARG_LIST = "ARG_LIST";

    private SearchFiltersAdapter mAdapter;
    private ArrayList<Facility> mList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_liters);

        // Without this extra the screen shows an empty list, and apply returns an empty list.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(ARG_LIST)) {
            this.mList = (ArrayList<Facility>) getIntent().getExtras().getSerializable(ARG_LIST);

        }
        ListView list = (ListView) findViewById(R.id.search_filter_lv);
        final Button applyButton = (Button) findViewById(R.id.search_apply_filters);
        Button clearButton = (Button) findViewById(R.id.clear_filters_btn);

        mAdapter = new SearchFiltersAdapter(this, mList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into mList, and notifying the adapter
                // redraws the row with its new checked state.
                mList.get(position).setChecked(!mList.get(position).isChecked());
                mAdapter.notifyDataSetChanged();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Checked and unchecked items are both returned, so the caller has to read
                // isChecked on each one to find the active filters.
                intent.putExtra(VenuesMapActivity.APPLIED_FILTERS, mList);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flags change, and the items stay in the list, so apply after clear
                // returns everything unchecked.
                for (Facility facility: FiltersActivity.this.mList) {
                    facility.setChecked(false);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}

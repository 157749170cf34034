/*
 * Shows one list row per Facility from the list handed to the constructor. The adapter keeps that
 * list itself, not a copy, so getCount and getView always read its current contents. getView
 * inflates a row layout only when the list view offers no recycled row to reuse.
 */
package com.caldetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldetra.R;
import com.caldetra.rest.models.Facility;

import java.util.ArrayList;

/**
 * One row per Facility filter with its name and whether it is checked; the list is shared with
 * the screen, which toggles the items and calls notifyDataSetChanged.
 */
public class SearchFiltersAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Facility> mList;

    public SearchFiltersAdapter(Context context, ArrayList<Facility> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Facility getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id belongs to a row slot, not to a particular Facility.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous item's text and check state, so both are set
        // again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_filter, parent, false);
        }
        Facility item = mList.get(position);
        ((TextView) convertView.findViewById(R.id.filter_name)).setText(item.name);
        ((CheckBox) convertView.findViewById(R.id.filter_checkbox)).setChecked(item.isChecked());
        return convertView;
    }
}

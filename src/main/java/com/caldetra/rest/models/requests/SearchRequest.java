/*
 * Search body holding the query text, a pipe-separated list of checked facility names, and an
 * open-only flag derived from the same facility list.
 */
package com.caldetra.rest.models.requests;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.caldetra.R;
import com.caldetra.rest.models.Facility;

import java.util.ArrayList;

public class SearchRequest {

    @SerializedName("SearchString")
    public String searchString;
    @SerializedName("Facilities")
    public String filters;
    @SerializedName("OpenOnly")
    public Boolean openOnly;

    public SearchRequest(String searchString) {
        this.searchString = searchString;
    }

    /**
     * The facility whose name equals the first_filter string sets openOnly when it is checked.
     * Every other checked facility appends "|" and its name, and the leading "|" is then dropped:
     * checked Pool and Bar give "Pool|Bar". If nothing is checked, filters keeps its old value.
     * Nothing here ever resets openOnly to false.
     */
    public void addFilters(ArrayList<Facility> filtersArray, Context context) {
        StringBuffer buffer = new StringBuffer();
        for (Facility f : filtersArray) {
            if (f.name.equals(context.getString(R.string.first_filter))) {
                if (f.isChecked()) {
                    openOnly = true;
                }
            } else if (f.isChecked()) {
                buffer.append("|");
                buffer.append(f.name);
            }
        }
        if (buffer.length() > 0) {
            buffer.deleteCharAt(0);
            filters = buffer.toString();
        }
    }
}

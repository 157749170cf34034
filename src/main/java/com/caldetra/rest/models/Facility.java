/*
 * Gson-mapped facility with name, icon and whether it serves as a filter, plus a local checked
 * flag toggled through its accessors.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Facility implements Serializable {
    @SerializedName("Name")
    public String name;
    @SerializedName("Icon")
    public String icon;
    @SerializedName("IsFilter")
    public Boolean isFilter;

    /**
     * Starts false; it has no annotation, so Gson maps it under the key isChecked if that key is
     * present.
     */
    private boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}

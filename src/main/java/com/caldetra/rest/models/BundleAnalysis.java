/*
 * Gson-mapped bundle details within a reservation item: name, description and icon text.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BundleAnalysis implements Serializable {
    @SerializedName("Name")
    public String name;
    @SerializedName("Description")
    public String description;
    @SerializedName("Icon")
    public String icon;
}

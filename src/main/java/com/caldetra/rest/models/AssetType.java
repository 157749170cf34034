/*
 * Gson-mapped asset category for a venue season, with weekday and weekend prices, benefits text
 * and the amenities it includes.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AssetType implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("VenueSeasonId")
    public Integer venueSeasonId;
    @SerializedName("Name")
    public String name;
    @SerializedName("Price")
    public Float price;
    @SerializedName("PriceWeekend")
    public Float priceWeekend;
    @SerializedName("Benefits")
    public String benefits;
    /**
     * Starts as an empty list, so a reply without the key can still be iterated; an explicit JSON
     * null still overwrites it with null.
     */
    @SerializedName("Amenities")
    public ArrayList<Amenity> amenities = new ArrayList<>();
}

/*
 * Gson-mapped cart line for one booked asset at a venue. Date, number and benefits stay as raw
 * strings, and the boxed fields are null when the JSON omits them.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShoppingCartItem implements Serializable
{
    @SerializedName("AssetId")
    public Integer assetId;
    @SerializedName("Benefits")
    public String benefits;
    @SerializedName("BundleRequired")
    public Boolean bundleRequired;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("ItemPrice")
    public Double itemPrice;
    @SerializedName("Name")
    public String name;
    @SerializedName("Number")
    public String number;
    @SerializedName("Session")
    public String session;
    @SerializedName("Type")
    public String type;
    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("VenueId")
    public Integer venueId;
}

/*
 * Gson request body for adding to a cart, with asset or bundle, coupon, date, time, quantity and
 * venue.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class ShoppingCartRequest
{
    @SerializedName(value = "AssetId")
    public Integer assetId;
    @SerializedName(value = "BundleId")
    public Integer bundleId;
    @SerializedName(value = "CouponCode")
    public String couponCode;
    @SerializedName(value = "EventDate")
    public String eventDate;
    /**
     * The JSON key VenueServiceId comes from the annotation, so renaming this Java field does not
     * change what goes over the wire.
     */
    @SerializedName(value = "VenueServiceId")
    public Integer eventServiceId;
    @SerializedName(value = "Quantity")
    public Integer quantity;
    @SerializedName(value = "Time")
    public String time;
    @SerializedName(value = "VenueId")
    public Integer venueId;
}

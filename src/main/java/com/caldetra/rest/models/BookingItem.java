/*
 * Gson-mapped item within a booking, tying booking, user, asset and venue ids to an event date,
 * item name, type, price and a booked or cancelled status.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookingItem implements Serializable {
    /**
     * UNKNOWN has no annotation, so an unmatched status string leaves the field null rather than
     * choosing UNKNOWN.
     */
    public enum Status {
        @SerializedName("Booked")
        BOOKED,
        @SerializedName("Cancelled")
        CANCELLED,
        UNKNOWN
    }

    @SerializedName("Id")
    public Integer id;
    @SerializedName("BookingId")
    public Integer bookingId;
    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("ItemName")
    public String itemName;
    @SerializedName("AssetId")
    public Integer assetId;
    @SerializedName("Type")
    public String type;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("ItemPrice")
    public Float itemPrice;
    /**
     * Private with no accessor in this class; Gson sets it by reflection whatever its visibility.
     */
    @SerializedName("Status")
    private Status status;

}

/*
 * Gson-mapped service line in a cart, with date, quantity, price, scope and owner. The nested
 * Request sends only the date, service id and quantity.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShoppingCartService implements Serializable
{
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("VenueServiceId")
    public Integer eventsServiceId;
    @SerializedName("ItemPrice")
    public Double itemPrice;
    @SerializedName("Quantity")
    public Integer quantity;
    @SerializedName("Scope")
    public String scope;
    @SerializedName("Session")
    public String session;
    @SerializedName("TSDescription")
    public String tsDescription;
    @SerializedName("Type")
    public String type;
    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("VenueId")
    public Integer venueId;

    /**
     * Uses the same JSON keys as the matching outer fields, so one reply can be read back into
     * ShoppingCartService.
     */
    public static class Request
    {
        @SerializedName("EventDate")
        public String eventDate;
        @SerializedName("VenueServiceId")
        public Integer eventsServiceId;
        @SerializedName("Quantity")
        public Integer quantity;
    }
}

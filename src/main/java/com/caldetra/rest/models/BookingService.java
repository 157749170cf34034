/*
 * Gson-mapped service line attached to a booking, linking booking, user, venue and event service
 * ids with a service name, event date, price, scope, type, quantity and allowed maximum.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookingService implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("BookingId")
    public Integer bookingId;
    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("EventsServiceId")
    public Integer eventsServiceId;
    @SerializedName("ServiceName")
    public String serviceName;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("Scope")
    public String scope;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("ItemPrice")
    public Float itemPrice;
    @SerializedName("Type")
    public String type;
    /**
     * Quantity and maxAllowed are boxed, so either stays null when its key is missing.
     */
    @SerializedName("Quantity")
    public Integer quantity;
    @SerializedName("MaxAllowed")
    public Integer maxAllowed;
}

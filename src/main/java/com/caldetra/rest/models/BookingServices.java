/*
 * Gson-mapped service entry that links a user, booking item, event service, booking and venue by
 * id, with event date, price, type, scope, quantity and description text.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookingServices implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("UserId")
    public Integer userId;
    /**
     * Refers to a booking item by id in addition to the booking id below.
     */
    @SerializedName("BookingsItemId")
    public Integer bookingsItemId;
    @SerializedName("EventsServiceId")
    public Integer eventsServiceId;
    @SerializedName("BookingId")
    public Integer bookingId;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("ItemPrice")
    public Float itemPrice;
    @SerializedName("Type")
    public String type;
    @SerializedName("Scope")
    public String scope;
    @SerializedName("Quantity")
    public Integer quantity;
    /**
     * asAvailable, serviceName and maxAllowed are private with no accessors in this class, so Gson
     * fills them through reflection.
     */
    @SerializedName("ASAvailable")
    private Integer asAvailable;
    @SerializedName("TSDescription")
    public String tsDescription;
    @SerializedName("ServiceName")
    private String serviceName;
    @SerializedName("MaxAllowed")
    private Integer maxAllowed;
}

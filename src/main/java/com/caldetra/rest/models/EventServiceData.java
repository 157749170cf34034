/*
 * Gson-mapped priced offer of an event service at a venue for an event date, with its allowed
 * maximum, scope and loosely typed extra fields.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventServiceData  implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("VenueId")
    public Integer venueId;
    @SerializedName("Service")
    public EventService service;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("ItemPrice")
    public Float itemPrice;
    @SerializedName("MaxAllowed")
    public Integer maxAllowed;
    /**
     * Typed as Object, so Gson fills these with whatever JSON shape arrives (a string, a number as
     * Double, a map or a list), and code must check the type before use.
     */
    @SerializedName("TSDescription")
    public Object tSDescription;
    @SerializedName("Scope")
    public String scope;
    @SerializedName("ASAvailable")
    public Object aSAvailable;
    @SerializedName("DisplayOrder")
    public Object displayOrder;
}

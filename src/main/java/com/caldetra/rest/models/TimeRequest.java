/*
 * Gson request body naming a venue, an event date and a time as strings.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class TimeRequest
{
    @SerializedName(value = "EventDate")
    public String eventDate;

    @SerializedName(value = "Time")
    public String time;

    @SerializedName(value = "VenueId")
    public Integer venueId;
}

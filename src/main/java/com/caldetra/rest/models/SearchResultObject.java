/*
 * Gson-mapped venue search hit with id, name, info, coordinates, bookable and language flags,
 * facilities text, internal link, image file and language.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchResultObject implements Serializable {

    @SerializedName("VenueId")
    public int venueId;
    @SerializedName("VenueName")
    public String venueName;
    @SerializedName("VenueInfo")
    public String venueInfo;
    /**
     * Coordinates arrive as strings and must be parsed before any numeric use.
     */
    @SerializedName("Latitude")
    public String latitude;
    @SerializedName("Longitude")
    public String longitude;
    /**
     * Primitive booleans read as false when their keys are absent.
     */
    @SerializedName("Bookable")
    public boolean bookable;
    @SerializedName("OtherLanguage")
    public boolean otherLanguage;
    @SerializedName("Facilities")
    public String facilities;
    @SerializedName("InternalUrl")
    public String internalUrl;
    @SerializedName("ImageFile")
    public String imageFile;
    @SerializedName("Language")
    public String language;
}

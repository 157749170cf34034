/*
 * Groups venues into top, open and closed lists as delivered by the server.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotedVenuesList implements Serializable {
    /**
     * Each list starts empty, so a missing key yields an empty list, though an explicit JSON null
     * overwrites it with null.
     */
    @SerializedName("TopVenues")
    public ArrayList<Venue> topVenues = new ArrayList<>();

    @SerializedName("OpenVenues")
    public ArrayList<Venue> openVenues = new ArrayList<>();

    @SerializedName("ClosedVenues")
    public ArrayList<Venue> closedVenues = new ArrayList<>();
}

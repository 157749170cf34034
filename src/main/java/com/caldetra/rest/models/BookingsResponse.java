/*
 * Wraps the bookings list found under the JSON key Bookings; the list stays null if that key is
 * absent.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookingsResponse {

    @SerializedName("Bookings")
    public ArrayList<Booking> bookings;

}

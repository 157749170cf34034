/*
 * Gson-mapped check-in reply holding the booking plus boxed Butler and CheckedIn flags.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class CheckedInResponse {
    @SerializedName("Booking")
    public Booking booking;
    @SerializedName("Butler")
    public Boolean butler;
    @SerializedName("CheckedIn")
    public Boolean checkedIn;
}

/*
 * Gson body naming a booking by reference number, plus a recipient email and a message.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class GiftBookingRequest {
    @SerializedName("ReferenceNumber")
    public String referenceNumber;

    @SerializedName("Email")
    public String email;

    @SerializedName("Message")
    public String message;
}

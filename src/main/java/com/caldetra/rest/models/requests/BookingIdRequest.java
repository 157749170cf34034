/*
 * Gson request body that carries a single booking id under the key BookingId.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class BookingIdRequest {
    @SerializedName("BookingId")
    int id;

    public BookingIdRequest(int id) {
        this.id = id;
    }
}

/*
 * Gson request body that pairs an asset id with a booking id. Both are boxed Integers, so either
 * one can be left null.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CallButlerRequest {

    @SerializedName("AssetId")
    public Integer assetId;
    @SerializedName("BookingId")
    public Integer bookingId;

    public CallButlerRequest(){

    }

    public CallButlerRequest(Integer assetId, Integer bookingId) {
        this.assetId = assetId;
        this.bookingId = bookingId;
    }

}

/*
 * Gson body with a booking reference number and a boxed flag for including bundles, which may be
 * left null.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class NextDayBookingRequest {
    @SerializedName("ReferenceNumber")
    public String referenceNumber;

    @SerializedName("IncludeBundles")
    public Boolean includeBundles;
}

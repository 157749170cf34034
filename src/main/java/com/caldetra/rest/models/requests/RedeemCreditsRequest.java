/*
 * Gson body carrying one code string under the key Code.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class RedeemCreditsRequest {
    @SerializedName("Code")
    public String code;
}

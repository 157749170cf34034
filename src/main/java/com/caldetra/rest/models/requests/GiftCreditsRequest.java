/*
 * Gson body with a recipient email and a credit amount held as a float.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class GiftCreditsRequest {
    @SerializedName("Email")
    public String email;

    @SerializedName("CreditsAmount")
    public float creditsAmount;
}

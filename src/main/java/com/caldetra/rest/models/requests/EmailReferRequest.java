/*
 * Gson body carrying one email address under the key Email.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class EmailReferRequest {
    @SerializedName("Email")
    public String email;
}

/*
 * Gson body carrying one email address under Email, which is set through the constructor.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class SendVerificationEmailRequest {

    @SerializedName("Email")
    public String email;

    public SendVerificationEmailRequest(String email) {
        this.email = email;
    }
}

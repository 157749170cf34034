/*
 * Gson body pairing an email with a phone number. Both values are set together through the
 * constructor.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class SendVerificationSmsRequest {

    @SerializedName("Email")
    public String email;
    @SerializedName("Phone")
    public String phone;

    public SendVerificationSmsRequest(String email, String phone) {
        this.email = email;
        this.phone = phone;
    }
}

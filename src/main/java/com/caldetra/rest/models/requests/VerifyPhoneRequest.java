/*
 * Gson body pairing an email with a code string. Both are set through the constructor.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class VerifyPhoneRequest {

    @SerializedName("Email")
    public String email;
    @SerializedName("Code")
    public String code;

    public VerifyPhoneRequest(String email, String code) {
        this.email = email;
        this.code = code;
    }
}

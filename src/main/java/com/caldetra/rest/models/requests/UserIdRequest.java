/*
 * Gson body carrying one int id under the key UserId.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class UserIdRequest {

    @SerializedName("UserId")
    int id;

    public UserIdRequest(int id) {
        this.id = id;
    }
}

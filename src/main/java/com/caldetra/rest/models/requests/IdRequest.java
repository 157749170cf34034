/*
 * Gson body carrying one int id under the key Id.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class IdRequest {
    @SerializedName("Id")
    int id;

    public IdRequest(int id) {
        this.id = id;
    }
}

/*
 * Gson body naming the credit card id to remove; it is sent under the key Id.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class RemoveCardRequest {
    @SerializedName("Id")
    public Integer creditCardId;
}

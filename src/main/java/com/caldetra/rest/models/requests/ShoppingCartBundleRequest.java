/*
 * Gson body for adding a bundle: asset id, bundle id, and event date as a string.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class ShoppingCartBundleRequest {

    /**
     * This key is serialized in lower camel case (assetId), unlike BundleId and EventDate.
     */
    @SerializedName("assetId")
    public Integer assetId;
    @SerializedName("BundleId")
    public Integer bundleId;
    @SerializedName("EventDate")
    public String eventDate;
}

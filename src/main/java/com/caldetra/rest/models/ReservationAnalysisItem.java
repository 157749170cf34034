/*
 * Gson-mapped line of a reservation summary with a display name and its singular form, quantity,
 * unit and total price, individual item names, an optional bundle and benefits text.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReservationAnalysisItem implements Serializable {
    @SerializedName("ItemDisplayName")
    public String itemDisplayName;
    @SerializedName("ItemDisplayNameSingular")
    public String itemDisplayNameSingular;
    @SerializedName("Quantity")
    public Integer quantity;
    @SerializedName("ItemPrice")
    public Double itemPrice;
    @SerializedName("TotalItemPrice")
    public Double totalItemPrice;
    /**
     * Starts empty so a missing key leaves an iterable list, but an explicit JSON null still
     * replaces it.
     */
    @SerializedName("ItemNames")
    public List<String> itemNames = new ArrayList<>();
    @SerializedName("Bundle")
    public BundleAnalysis bundle;
    @SerializedName("Benefits")
    public String benefits;

}

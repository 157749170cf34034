package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped value object for one bookable asset, with its id, type, number, status, event date
 * text, two prices and benefits text, each read from the JSON key in its annotation.
 */
public class Asset implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Type")
    public String type;
    @SerializedName("Number")
    public String number;
    @SerializedName("Status")
    public String status;
    @SerializedName("EventDate")
    public String eventDate;
    @SerializedName("Price")
    public Float price;
    /**
     * This is a second boxed Float price kept beside price; both stay null when their key is
     * missing.
     */
    @SerializedName("PriceNotCaldetra")
    public Float priceNotCaldetra;
    @SerializedName("Benefits")
    public String benefits;
}

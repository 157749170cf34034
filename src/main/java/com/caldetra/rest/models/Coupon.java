/*
 * Gson-mapped coupon with name, info text, discount and code.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Coupon implements Serializable {
    @SerializedName("Name")
    public String name;
    @SerializedName("Info")
    public String info;
    /**
     * Boxed Double, so it is null when the key is absent.
     */
    @SerializedName("Discount")
    public Double discount;
    @SerializedName("Code")
    public String code;
}

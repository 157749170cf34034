/*
 * Gson-mapped value object for one amenity, holding its name, description and a boxed quantity
 * that stays null when absent.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Amenity implements Serializable {
    @SerializedName("Name")
    public String name;
    @SerializedName("Description")
    public String description;
    @SerializedName("Quantity")
    public Integer quantity;
}

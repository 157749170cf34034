/*
 * Gson-mapped sea image for a venue map, with its width and height as boxed Doubles.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MapSea implements Serializable {
    @SerializedName("Image")
    public String image;
    @SerializedName("Width")
    public Double width;
    @SerializedName("Height")
    public Double height;
}

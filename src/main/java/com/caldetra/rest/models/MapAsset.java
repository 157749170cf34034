/*
 * Gson-mapped asset drawn on a venue map, with id, number, type, image, status, shadow, angle,
 * X/Y/Z position, size, static and private flags and price.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MapAsset implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Number")
    public String number;
    @SerializedName("Type")
    public String type;
    @SerializedName("Image")
    public String image;
    /**
     * The JSON key Status lands in assetStatus, not in a field named status.
     */
    @SerializedName("Status")
    public String assetStatus;
    @SerializedName("Shadow")
    public Double shadow;
    @SerializedName("Angle")
    public Integer angle;
    @SerializedName("X")
    public Double posX;
    @SerializedName("Y")
    public Double posY;
    @SerializedName("Z")
    public Double posZ;
    @SerializedName("Width")
    public Double width;
    @SerializedName("Height")
    public Double height;
    /**
     * Static and Private are primitive, so missing keys read as false, while the boxed Double
     * fields stay null.
     */
    @SerializedName("Static")
    public boolean isStatic;
    @SerializedName("Price")
    public Double price;
    @SerializedName("Private")
    public boolean isPrivate;
}

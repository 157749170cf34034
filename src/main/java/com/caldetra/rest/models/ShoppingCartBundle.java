/*
 * Cart bundle entry, built either from an Android Parcel or from a description, price and name.
 */
package com.caldetra.rest.models;

import android.os.Parcel;

import java.io.Serializable;

public class ShoppingCartBundle implements Serializable {
    public int Id;
    public int AssetTypeId;
    public String Name;
    public String Description;
    public double Price;
    public String Class;
    public String Icon;
    public String Type;
    public boolean IsVariant;
    public int AssetId;
    public double InitialPrice;

    /**
     * Reads fields in a fixed order, so the parcel must have been written in exactly this order.
     * IsVariant was stored as a byte, and any nonzero byte means true.
     */
    public ShoppingCartBundle(Parcel in) {
        Id = in.readInt();
        AssetTypeId = in.readInt();
        Name = in.readString();
        Description = in.readString();
        Price = in.readDouble();
        Class = in.readString();
        Icon = in.readString();
        Type = in.readString();
        IsVariant = in.readByte() != 0;
        AssetId = in.readInt();
        InitialPrice = in.readDouble();
    }

    /**
     * The float price widens to double. Fields not set here keep Java defaults: 0 for the ids and
     * InitialPrice, null for the strings, false for IsVariant.
     */
    public ShoppingCartBundle(String description, float price, String bundlename) {
        this.Name = bundlename;
        this.Price = price;
        this.Description = description;
    }
}

/*
 * Gson-mapped event cart that bundles a shopping cart, the bundles still available for it, and the
 * venue map.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventCart implements Serializable {
    @SerializedName("ShoppingCart")
    public ShoppingCart shoppingCart;
    @SerializedName("AvailableBundles")
    public ArrayList<ShoppingCartBundle> availableBundles;
    @SerializedName("VenueMap")
    public VenueMap venueMap;
}

/*
 * Gson-mapped cart holding booked items, bundles and services, with the total price and owner.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ShoppingCart implements Serializable
{
    @SerializedName("CreatedDate")
    public String createdDate;
    @SerializedName("Session")
    public String session;
    @SerializedName("ShoppingCartBundles")
    public ArrayList<ShoppingCartBundle> shoppingCartBundles;
    @SerializedName("ShoppingCartItems")
    public ArrayList<ShoppingCartItem> shoppingCartItems;
    @SerializedName("ShoppingCartServices")
    public ArrayList<ShoppingCartService> shoppingCartServices;
    @SerializedName("TotalPrice")
    public Double totalPrice;
    @SerializedName("UserId")
    public Integer userId;

    /**
     * Null items gives false. Otherwise the item count must stay below the map's limit: with
     * bookLimit 3, two items gives true and three gives false. A null bookLimit throws
     * NullPointerException on unboxing.
     */
    public boolean canBookMore(VenueMap vm) {
        return shoppingCartItems != null
                && shoppingCartItems.size() >= 0
                && shoppingCartItems.size() < vm.bookLimit;
    }
}

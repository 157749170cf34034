/*
 * Gson-mapped payment option with id, display name, icon, gateway name and a boolean flag.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentSetting implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Icon")
    public String icon;
    @SerializedName("GatewayName")
    public String gatewayName;
    /**
     * Boxed, so it is null when the key is absent.
     */
    @SerializedName("IsTDS")
    public Boolean isTds;
}

/*
 * Gson-mapped service line in a reservation summary with name, quantity, unit price and total
 * price, all boxed so missing keys stay null.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReservationAnalysisService implements Serializable {

    @SerializedName("ServiceName")
    public String serviceName;
    @SerializedName("Quantity")
    public Integer quantity;
    @SerializedName("ServicePrice")
    public Double servicePrice;
    @SerializedName("TotalServicePrice")
    public Double totalServicePrice;
}

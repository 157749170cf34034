/*
 * Gson checkout body: the chosen payment setting id, a nested card body built by
 * CreditCardRequest, and step input passed as a plain string.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class CheckoutRequest {

    @SerializedName("PaymentSettingId")
    public Integer paymentSettingId;

    @SerializedName("CreditCard")
    public CreditCardRequest creditCard;

    @SerializedName("StepInputData")
    public String stepInputData;
}

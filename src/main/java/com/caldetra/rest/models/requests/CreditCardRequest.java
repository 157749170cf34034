/*
 * Builds the card part of a checkout body from a CreditCard model. It sends either the full
 * details of a new card or only the id of a stored card.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;
import com.caldetra.rest.models.CreditCard;

public class CreditCardRequest {

    @SerializedName("Id")
    public Integer id;

    @SerializedName("VenueId")
    private Integer venueId;

    @SerializedName("PaymentSettingId")
    public Integer paymentSettingId;

    @SerializedName("SaveNewCC")
    public Boolean saveNewCC;

    @SerializedName("State")
    public String state;

    @SerializedName("PAN")
    public String pan;
    @SerializedName("CVV")
    public String cvv;
    @SerializedName("HolderName")
    public String holderName;
    @SerializedName("ExpireMonth")
    public Integer expireMonth;
    @SerializedName("ExpireYear")
    public Integer expireYear;
    @SerializedName("Status")
    public String status;
    @SerializedName("Country")
    public String country;
    @SerializedName("City")
    public String city;
    @SerializedName("Address")
    public String address;
    @SerializedName("PostalCode")
    public String postalCode;
    /**
     * For a new card (isNew true), copies the number, security code, holder, expiry, status and
     * billing address, and leaves id null. For a stored card, copies only id and leaves every
     * detail field null. The payment setting id is copied in both cases. The card must be
     * non-null, since isNew is called on it first. This constructor does not set venueId,
     * saveNewCC or state, so they keep their defaults.
     */
    public CreditCardRequest(CreditCard creditCard){
        if (creditCard.isNew()) {
            pan = creditCard.pan;
            cvv = creditCard.cvv;
            holderName = creditCard.holderName;
            expireMonth = creditCard.expireMonth;
            expireYear = creditCard.expireYear;
            status = creditCard.status;
            country = creditCard.country;
            city = creditCard.city;
            address = creditCard.address;
            postalCode = creditCard.postalCode;
        } else {
            id = creditCard.id;
        }
        paymentSettingId = creditCard.paymentSettingId;
    }
}

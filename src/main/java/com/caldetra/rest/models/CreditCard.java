/*
 * Gson-mapped payment card with id, status, card number text, default flag, type and owner ids,
 * plus unannotated fields for entry and selection such as expiry, CVV, holder address and whether
 * to save. isNew treats id -1 as a card not yet stored. getNumber masks the number only for such a
 * card.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreditCard implements Serializable {

    @SerializedName("Id")
    public Integer id;
    @SerializedName("Status")
    public String status;
    @SerializedName("PAN")
    public String pan;
    @SerializedName("Default")
    public Boolean isDefault;
    @SerializedName("Type")
    public String type;
    @SerializedName("UserId")
    public Integer userId;
    @SerializedName("PaymentSettingId")
    public Integer paymentSettingId;
    public boolean isSelected;
    public Integer expireMonth;
    public Integer expireYear;
    public String cvv;
    public String holderName;
    public String address;
    public String city;
    public String postalCode;
    public String country;
    public boolean shouldSave;

    /**
     * Unboxes id, so id must be non-null; -1 marks a new card and any other value a stored one.
     */
    public boolean isNew() {
        return id == -1;
    }

    public String getNumber() {
        // For a new card this shows only the last four characters, so a 16-digit pan becomes "****
        // " followed by its last four digits, and pan must hold at least four characters. A stored
        // card's pan is returned unchanged.
        return isNew() ? "**** " + pan.substring(pan.length() - 4) : pan;
    }
}

/*
 * Gson-mapped referral sent by a user to a recipient email, with its date and whether the
 * recipient registered and redeemed it.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReferralObjectResponse implements Serializable {
    /**
     * Primitive fields, so absent keys read as 0 or false rather than null.
     */
    @SerializedName("Id")
    public int id;
    @SerializedName("SenderUserId")
    public int senderUserId;
    @SerializedName("RecipientMail")
    public String recipientMail;
    @SerializedName("RecipientRegistered")
    public boolean recipientRegistered;
    @SerializedName("Date")
    public String date;
    @SerializedName("Redeemed")
    public boolean redeemed;
}

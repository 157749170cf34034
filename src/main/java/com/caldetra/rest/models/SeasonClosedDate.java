/*
 * One closed day of a season: a date string, parsed in Season.isClosedDate, plus a message.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SeasonClosedDate implements Serializable {
    @SerializedName("Date")
    public String date;
    @SerializedName("Message")
    public String message;
}

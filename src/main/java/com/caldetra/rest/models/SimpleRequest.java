/*
 * Gson request body holding just a date string and an id.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class SimpleRequest
{
    @SerializedName(value = "Date")
    public String date;

    @SerializedName(value = "Id")
    public Integer id;
}

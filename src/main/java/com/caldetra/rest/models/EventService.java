/*
 * Gson-mapped event service description with id, name, type and an enabled flag that stays null
 * when absent.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventService implements Serializable  {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Type")
    public String type;
    @SerializedName("Enabled")
    public Boolean enabled;
}

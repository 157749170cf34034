/*
 * Gson-mapped catalog entry for a venue, with catalog text, description and a title.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VenueCatalog implements Serializable
{
    @SerializedName("Catalog")
    public String catalog;
    @SerializedName("Description")
    public String description;
    /**
     * The JSON key Name fills the field called title.
     */
    @SerializedName("Name")
    public String title;
}

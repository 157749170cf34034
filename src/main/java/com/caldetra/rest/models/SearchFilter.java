/*
 * Gson-mapped filter holding just a name under the key Name.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class SearchFilter {
    @SerializedName("Name")
    public String name;
    
}

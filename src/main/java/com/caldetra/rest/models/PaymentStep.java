/*
 * Gson-mapped payment step carrying render data text and a redirect link, both plain strings.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentStep implements Serializable {
    @SerializedName("RenderData")
    public String renderData;
    @SerializedName("RedirectLink")
    public String redirectLink;
}

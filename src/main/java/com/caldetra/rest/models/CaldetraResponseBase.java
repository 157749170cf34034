/*
 * Holds the fields every server reply shares: status code, message, server clock text, session and
 * encryption key.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class CaldetraResponseBase {
    /**
     * Primitive int, so a reply without this key reads as 0.
     */
    @SerializedName("ResponseCode")
    public int responseCode;
    @SerializedName("ResponseMsg")
    public String responseMsg;
    @SerializedName("ServerDateTime")
    public String serverDateTime;
    @SerializedName("Session")
    public String session;
    @SerializedName("EncryptionKey")
    public String encryptionKey;
}

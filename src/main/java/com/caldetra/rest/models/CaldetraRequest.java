/*
 * Generic envelope for outgoing calls, pairing a payload with session, client type and language
 * values set when the object is constructed.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;
import com.caldetra.Caldetra;

public class CaldetraRequest<T> {
    @SerializedName("Data")
    public T data;
    /**
     * Calls Caldetra.preferenceHelper, which must already be set before any request is built.
     */
    @SerializedName("Session")
    public String session = Caldetra.preferenceHelper.getSession();
    /**
     * The same fixed value is sent on every request.
     */
    @SerializedName("ClientType")
    public String clientType = "5A9A4908-ED66-4FE7-B028-BE4EC6093EB8";
    /**
     * Read once at construction like session, so a later language change does not reach a request
     * already built.
     */
    @SerializedName("Language")
    public String language = Caldetra.preferenceHelper.getAppLanguage();
    /**
     * No initializer, so it stays null unless a caller assigns it.
     */
    @SerializedName("Encryptionkey")
    public String encryptionkey;
}

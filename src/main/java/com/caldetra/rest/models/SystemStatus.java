/*
 * Gson-mapped system status: maintenance and update flags, image key and base URL, and map refresh
 * setting.
 */
package com.caldetra.rest.models;

import com.google.gson.annotations.SerializedName;

public class SystemStatus
{
    @SerializedName("ImagesUpdateKey")
    public String imagesUpdateKey;
    @SerializedName("InMaintenance")
    public boolean inMaintenance;
    @SerializedName("MandatoryUpdate")
    public boolean mandatoryUpdate;
    /**
     * Mapped from the JSON key ImagesUrl, not from a key matching the field name.
     */
    @SerializedName("ImagesUrl")
    public String imageBaseUrl;
    @SerializedName("MapRefreshSetting")
    public Integer mapRefreshSetting;
    @SerializedName("OptionalUpdate")
    public boolean optionalUpdate;

    public static class Request
    {
        @SerializedName("Version")
        public String version;

        /**
         * Wraps the version string to be sent as the JSON key Version.
         */
        public Request(String version) {
            this.version = version;
        }
    }


}

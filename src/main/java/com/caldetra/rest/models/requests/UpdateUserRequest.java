/*
 * Gson body with three strings sent as FirebaseID, HMSID and AppLanguage. All three are set
 * together through the constructor, and any of them may be null.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class UpdateUserRequest {

    @SerializedName("FirebaseID")
    public String firebaseId;

    @SerializedName("HMSID")
    public String hmsId;

    @SerializedName("AppLanguage")
    public String appLanguage;

    public UpdateUserRequest(String firebaseId, String hmsId, String appLanguage) {
        this.firebaseId = firebaseId;
        this.hmsId = hmsId;
        this.appLanguage = appLanguage;
    }
}

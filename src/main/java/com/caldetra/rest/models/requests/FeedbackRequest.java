/*
 * Body of a feedback message. Gson writes each of the four fields under the capitalised key given
 * in its SerializedName, and the constructor fills all four as passed.
 */
package com.caldetra.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class FeedbackRequest {
    @SerializedName("Email")
    public String email;
    @SerializedName("Name")
    public String name;
    @SerializedName("Surname")
    public String surname;
    @SerializedName("Body")
    public String body;

    public FeedbackRequest(String email, String name, String surname, String body) {
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.body = body;
    }
}

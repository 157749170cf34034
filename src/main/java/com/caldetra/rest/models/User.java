/*
 * Gson-mapped account with profile, consent, credit and social ids. Static factories build sparse
 * copies holding only the fields each sign-up, login or reset call needs, and the rest stay null.
 */
package com.caldetra.rest.models;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
    @SerializedName("Id")
    public Integer id;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("Email")
    public String email;
    @SerializedName("Password")
    public String password;
    @SerializedName("AppLanguage")
    public String appLanguage;
    @SerializedName("Gender")
    public String gender;
    @SerializedName("Phone")
    public String phone;
    @SerializedName("Status")
    public String status;
    @SerializedName("HMSID")
    public String hmsid;
    @SerializedName("ContactConsent")
    public Boolean contactConsent;
    @SerializedName("CreditAmount")
    public Double credit;
    @SerializedName("FacebookID")
    public String facebookId;
    @SerializedName("GoogleID")
    public String googleId;
    @SerializedName("FirebaseID")
    public String firebaseId;

    public User() {
    }

    public static User forRegister(String firstName, String lastName, String email, String password) {
        User u = new User();
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.password = password;

        return u;
    }

    public static User forLogin(String email, String password) {
        User u = new User();
        u.email = email;
        u.password = password;

        return u;
    }

    /**
     * Instance method: copies email and facebookId from this object into a fresh one, so both must
     * already be set here. The Google variant below works the same way with googleId.
     */
    public User forFaceBookLogin() {
        User u = new User();
        u.email = this.email;
        u.facebookId = this.facebookId;

        return u;
    }

    public User forGoogleLogin() {
        User u = new User();
        u.email = this.email;
        u.googleId = this.googleId;

        return u;
    }

    /**
     * Takes email, name and id from the JSON with optString, which yields "" for missing keys. The
     * name is split on single spaces: "Ada Lovelace" gives first "Ada" and last "Lovelace". "Ada
     * Byron King" splits into three parts, so lastName becomes "" and only "Ada" is kept. A
     * missing name splits into [""], so both names are "".
     */
    public static User forFaceBookRegister(JSONObject object) {
        User u = new User();
        u.email = object.optString("email");
        String name[] = object.optString("name").split(" ");
        u.firstName = name[0];
        if (name.length == 2)
            u.lastName = name[1];
        else
            u.lastName = "";
        u.facebookId = object.optString("id");

        return u;
    }

    /**
     * A null or empty family name becomes "". appLanguage is set to null explicitly, matching its
     * default.
     */
    public static User forGoogleRegister(GoogleSignInAccount account) {
        User u = new User();
        u.googleId = account.getId();
        u.email = account.getEmail();
        u.firstName = account.getGivenName();
        if (account.getFamilyName() != null && !account.getFamilyName().isEmpty())
            u.lastName = account.getFamilyName();
        else
            u.lastName = "";
        u.appLanguage = null;

        return u;
    }

    public static User forPasswordReset(String email) {
        User u = new User();
        u.email = email;

        return u;
    }

    /**
     * Always appends the space, so a null or empty lastName leaves a trailing space, as in "Ada ".
     * A null firstName is appended as the text "null" by StringBuffer.
     */
    public String getFullName() {
        StringBuffer sb = new StringBuffer();
        sb.append(firstName);
        sb.append(" ");
        if (lastName != null)
            sb.append(lastName);

        return sb.toString();
    }
}

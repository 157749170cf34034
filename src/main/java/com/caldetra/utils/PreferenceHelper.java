/*
 * Keeps the app's persistent settings in one private SharedPreferences file and mirrors the most
 * used values in memory fields. User, cart and notification list are stored as JSON strings
 * through Gson; session, language, image base URL, cache-clear time, image update key and the
 * biometric flags are stored as plain values. Getters for user, cart, session, language and
 * notifications read the stored value on first use and then serve the cached field until a setter
 * or delete call replaces it. The active push id and force-update flag live only in memory and are
 * lost when the process ends.
 */
package com.caldetra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.caldetra.push.PushMessage;
import com.caldetra.rest.models.ShoppingCart;
import com.caldetra.rest.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PreferenceHelper {

    /**
     * Every key below is read and written in this single file, opened in private mode; renaming a
     * key leaves values saved under the old name unreachable.
     */
    private static final String PREFERENCES_NAME = "caldetra_preferences";
    private static final String PREF_KEY_SESSION = "session_key";
    private static final String PREF_KEY_IMAGE_BASE_URL = "image_base_url";
    private static final String PREF_KEY_APP_LANGUAGE = "app_language";
    private static final String PREF_KEY_USER = "user_key";
    private static final String PREF_KEY_CART = "cart_key";
    private static final String PREF_KEY_NOTIFICATIONS = "notifications";
    private static final String PREF_KEY_LAST_CACHE_CLEAR = "lastCacheClear";
    private static final String PREF_KEY_IMAGES_UPDATE_KEY = "imagesUpdateKey";
    private static final String PREF_KEY_BIOMETRIC_POP_UP_VIEWED_ONCE = "hasShownBiomtericPopUpOnce";
    private static final String PREF_KEY_ENABLED_BIOMETRIC = "hasEnabledBiomteric";

    /**
     * Used for user and cart JSON; falls back to a default Gson when none is injected.
     */
    private Gson mGson;

    private final SharedPreferences mPrefs;

    /**
     * Lazy caches: null means "not read yet", so a stored value that is itself absent is looked up
     * again on every call.
     */
    private String mLazySession;
    private User mLazyUser;
    private ShoppingCart mLazyCart;
    private String mLazyAppLanguage;
    /**
     * Memory-only state, never written to preferences.
     */
    private String activePushId;
    private boolean forceUpdateImages;
    public PreferenceHelper(Context context, Gson gson) {
        mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mGson = gson;
        if (mGson == null) {
            mGson = new GsonBuilder().create();
        }
    }

    /**
     * Carries one login credential over from the stored profile into the new user, since the
     * incoming object may lack it; only the first non-null of password, googleId and facebookId is
     * copied. Example: stored profile has password null and googleId set, so only user.googleId is
     * filled in.
     */
    public void saveUser(User user) {

        if (user != null && this.getProfile() != null) {

            if (this.getProfile().password != null)
                user.password = this.getProfile().password;
            else if (this.getProfile().googleId != null)
                user.googleId = this.getProfile().googleId;
            else if (this.getProfile().facebookId != null)
                user.facebookId = this.getProfile().facebookId;

        }

        // The cache is updated before the asynchronous apply(), so getProfile() sees the new user
        // at once.
        mLazyUser = user;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_USER, mGson.toJson(user));
        editor.apply();
    }

    public void deleteUser() {

        // Reads the stored user, loading it when nothing in this process has read it yet.
        if(getProfile() != null && getProfile().facebookId != null){
            // Also ends the Facebook SDK session when the stored profile came from a Facebook
            // login; this check runs before the user is removed, while the profile can still be
            // read.
            LoginManager.getInstance().logOut();
        }

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(PREF_KEY_USER);
        editor.apply();
        mLazyUser = null;
    }

    /**
     * Returns null when no user is stored, since Gson turns a null JSON string into null, and also
     * when the stored JSON is malformed; neither case is cached, so the next call reads again.
     */
    public User getProfile() {
        try {
            if (mLazyUser == null)
                mLazyUser = mGson.fromJson(mPrefs.getString(PREF_KEY_USER, null), User.class);
            return mLazyUser;
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same write-through pattern as saveUser: cache first, then serialize into preferences.
     */
    public void saveCart(ShoppingCart cart) {
        mLazyCart = cart;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_CART, mGson.toJson(cart));
        editor.apply();
    }

    /**
     * Clears both the stored JSON and the cache, so getCart() returns null until saveCart is
     * called.
     */
    public void deleteCart() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(PREF_KEY_CART);
        editor.apply();
        mLazyCart = null;
    }

    /**
     * Lazy read like getProfile: null when nothing is stored or the JSON cannot be parsed.
     */
    public ShoppingCart getCart() {

        try {

            if (mLazyCart == null)
                mLazyCart = mGson.fromJson(mPrefs.getString(PREF_KEY_CART, null), ShoppingCart.class);
            return mLazyCart;
        } catch (JsonSyntaxException ex) {

            ex.printStackTrace();
            return null;
        }
    }

    public void saveSession(String session) {
        mLazySession = session;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_SESSION, mLazySession);
        editor.apply();
    }

    /**
     * The first call reads the stored session; later calls return the cached string without
     * touching preferences.
     */
    public String getSession() {
        if (mLazySession == null)
            mLazySession = mPrefs.getString(PREF_KEY_SESSION, null);
        return mLazySession;
    }

    public String getImageBaseUrl() {
        return mPrefs.getString(PREF_KEY_IMAGE_BASE_URL, null);
    }

    public void setImageBaseUrl(String imageBaseUrl) {

        if(!imageBaseUrl.startsWith("http"))
            imageBaseUrl = "http:" + imageBaseUrl;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_IMAGE_BASE_URL, imageBaseUrl);
        editor.apply();
    }

    /**
     * Held in memory only, so it resets to null when the process restarts.
     */
    public void setActivePushId(String messageId){
        activePushId = messageId;
    }

    public String getActivePushId(){
        return activePushId;
    }

    public void setAppLanguage(String lang) {
        mLazyAppLanguage = lang;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_APP_LANGUAGE, mLazyAppLanguage);
        editor.apply();
    }

    public String getAppLanguage() {
        if (mLazyAppLanguage == null)
            mLazyAppLanguage = mPrefs.getString(PREF_KEY_APP_LANGUAGE, null);
        return mLazyAppLanguage;
    }

    /**
     * Maps the stored app language code to a java.util.Locale language: only "GR" in any letter
     * case gives "el", every other value gives "en". Utils uses the result to build date
     * formatters.
     */
    public String getLocaleMatchedAppLanguage() {

        String localeLanguage;
        if (this.getAppLanguage().equalsIgnoreCase("GR"))
            localeLanguage = "el";
        else
            localeLanguage = "en";

        return localeLanguage;
    }

    private ArrayList<PushMessage> mLazyNotifications;

    /**
     * The list object itself is cached, so later changes the caller makes to it show up in
     * getNotifications() without another save. The JSON uses a new default Gson rather than mGson.
     */
    public void setNotifications(ArrayList<PushMessage> notifications) {

        mLazyNotifications = notifications;
        String str = new Gson().toJson(notifications);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_NOTIFICATIONS, str);
        editor.apply();
    }

    /**
     * Never returns null: an empty list is used when nothing is stored, and also when reading
     * fails. That fallback is cached, so the stored data is not read again until setNotifications
     * replaces it.
     */
    public ArrayList<PushMessage> getNotifications() {
        try {

            if (mLazyNotifications == null) {

                // The anonymous subclass captures the generic type so Gson builds PushMessage
                // elements instead of untyped maps.
                Type listType = new TypeToken<ArrayList<PushMessage>>() {
                }.getType();

                mLazyNotifications = new Gson().fromJson(mPrefs.getString(PREF_KEY_NOTIFICATIONS, null), listType);

                if (mLazyNotifications == null)
                    mLazyNotifications = new ArrayList<PushMessage>();
            }
        } catch (Exception ex) {
            mLazyNotifications = new ArrayList<PushMessage>();
        }

        return mLazyNotifications;
    }

    /**
     * Linear search through the cached list; returns the first message whose id equals the given
     * id, or null when none matches.
     */
    public PushMessage getPushMessage(String id) {

        for (PushMessage push : this.getNotifications()) {
            if (push.id.equals(id))
                return push;
        }

        return null;
    }

    public void setLastClearCache(Long date){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREF_KEY_LAST_CACHE_CLEAR,
                date);
        editor.apply();
    }

    /**
     * Returns 0 when no clear time has been saved yet.
     */
    public Long getLastClearCache(){
        return mPrefs.getLong(PREF_KEY_LAST_CACHE_CLEAR, 0L);
    }

    public void setImagesUpdateKey(String updateKey){

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_KEY_IMAGES_UPDATE_KEY,
                updateKey);
        editor.apply();
    }

    public String getImagesUpdateKey(){

        return mPrefs.getString(PREF_KEY_IMAGES_UPDATE_KEY, null);
    }

    /**
     * Memory-only flag, false after every process start until it is set.
     */
    public boolean forceUpdateImages(){

        return forceUpdateImages;
    }

    public void setForceUpdateImages(boolean isForced){

        forceUpdateImages = isForced;
    }

    /**
     * Both biometric flags are persisted and default to false when never written.
     */
    public Boolean hasEnabledBiometric() {
        return mPrefs.getBoolean(PREF_KEY_ENABLED_BIOMETRIC, false);
    }
    public void setEnabledBiometric(boolean value) {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_KEY_ENABLED_BIOMETRIC,
                value);
        editor.apply();

    }

    public Boolean hasShownBiomtericPopUpOnce() {
        return mPrefs.getBoolean(PREF_KEY_BIOMETRIC_POP_UP_VIEWED_ONCE, false);
    }
    public void setHasShownBiomtericPopUpOnce(boolean value) {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREF_KEY_BIOMETRIC_POP_UP_VIEWED_ONCE,
                value);
        editor.apply();

    }


}

/*
 * Realm-persisted set of five login-method flags for Apple, email, Facebook, Google and SMS. Each
 * is a primitive boolean that Gson fills from its is_-prefixed JSON key, and it defaults to false
 * when that key is absent. Getters keep the is prefix, while setters drop it.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroAuthMethods extends RealmObject {

    /**
     * The flags are independent of one another, so any combination, including all false, can be
     * stored.
     */
    @Expose @SerializedName("is_apple")
    private boolean isApple;

    @Expose @SerializedName("is_email")
    private boolean isEmail;

    @Expose @SerializedName("is_facebook")
    private boolean isFacebook;

    @Expose @SerializedName("is_google")
    private boolean isGoogle;

    @Expose @SerializedName("is_sms")
    private boolean isSms;

    public boolean isApple() {
        return isApple;
    }

    public boolean isEmail() {
        return isEmail;
    }

    public boolean isFacebook() {
        return isFacebook;
    }

    public boolean isGoogle() {
        return isGoogle;
    }

    public boolean isSms() {
        return isSms;
    }

    public void setApple(boolean apple) {
        isApple = apple;
    }

    public void setEmail(boolean email) {
        isEmail = email;
    }

    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    public void setGoogle(boolean google) {
        isGoogle = google;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }
}

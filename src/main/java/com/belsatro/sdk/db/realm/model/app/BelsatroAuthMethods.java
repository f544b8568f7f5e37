package com.belsatro.sdk.db.realm.model.app;

import annotations.JsonField;
import annotations.JsonFieldName;

import io.realm.RealmObject;

/**
 * Each sign-in method is an independent flag and any combination may be on. A new instance has all
 * of them off.
 */
public class BelsatroAuthMethods extends RealmObject {

    /**
     * The JSON names use the "is_" prefix, while the setters below drop it.
     */
    @JsonField @JsonFieldName("is_apple")
    private boolean isApple;

    @JsonField @JsonFieldName("is_email")
    private boolean isEmail;

    @JsonField @JsonFieldName("is_facebook")
    private boolean isFacebook;

    @JsonField @JsonFieldName("is_google")
    private boolean isGoogle;

    @JsonField @JsonFieldName("is_sms")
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

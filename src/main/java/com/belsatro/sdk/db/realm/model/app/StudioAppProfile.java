/*
 * Realm record of the app's sign-in and profile setup, parsed from JSON. It names the allowed auth
 * methods, a Firebase project and a provider key, and gives the texts and style of the login,
 * register and profile screens. It also keeps one flag per profile feature. The getters return the
 * stored values unchanged; callers decide what each flag turns on.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The app's sign-in and profile settings.
 */
public class StudioAppProfile extends RealmObject {

    /**
     * A nested record of the allowed auth methods; it is null when the JSON has no auth_methods
     * object.
     */
    @Expose
    @SerializedName("auth_methods")
    private BelsatroAuthMethods authMethods;

    /**
     * The project and provider key stay raw strings and are not checked here.
     */
    @Expose
    @SerializedName("firebase_project")
    private String firebaseProject;

    @Expose
    @SerializedName("provider_key")
    private String providerKey;

    /**
     * Each screen gets its own phase record, so login, register and profile can differ in texts
     * and style; any of them may be null.
     */
    @Expose
    @SerializedName("login")
    private StudioProfilePhase login;

    @Expose
    @SerializedName("register")
    private StudioProfilePhase register;

    @Expose
    @SerializedName("profile")
    private StudioProfilePhase profile;

    /**
     * The feature flags are primitive booleans, so a flag missing from the JSON reads false, the
     * same as an explicit false.
     */
    @Expose
    @SerializedName("is_age_enabled")
    private boolean isAgeEnabled;

    @Expose
    @SerializedName("is_city_enabled")
    private boolean isCityEnabled;

    @Expose
    @SerializedName("is_email_enabled")
    private boolean isEmailEnabled;

    @Expose
    @SerializedName("is_forgot_your_password_enabled")
    private boolean isForgotYourPasswordEnabled;

    @Expose
    @SerializedName("is_gender_enabled")
    private boolean isGenderEnabled;

    @Expose
    @SerializedName("is_logout_enabled")
    private boolean isLogoutEnabled;

    @Expose
    @SerializedName("is_name_enabled")
    private boolean isNameEnabled;

    @Expose
    @SerializedName("is_profile_image_enabled")
    private boolean isProfileImageEnabled;

    public BelsatroAuthMethods getAuthMethods() {
        return authMethods;
    }

    public String getFirebaseProject() {
        return firebaseProject;
    }

    public String getProviderKey() {
        return providerKey;
    }

    public StudioProfilePhase getLogin() {
        return login;
    }

    public StudioProfilePhase getRegister() {
        return register;
    }

    public StudioProfilePhase getProfile() {
        return profile;
    }

    public boolean isAgeEnabled() {
        return isAgeEnabled;
    }

    public boolean isCityEnabled() {
        return isCityEnabled;
    }

    public boolean isEmailEnabled() {
        return isEmailEnabled;
    }

    public boolean isForgotYourPasswordEnabled() {
        return isForgotYourPasswordEnabled;
    }

    public boolean isGenderEnabled() {
        return isGenderEnabled;
    }

    public boolean isLogoutEnabled() {
        return isLogoutEnabled;
    }

    public boolean isNameEnabled() {
        return isNameEnabled;
    }

    public boolean isProfileImageEnabled() {
        return isProfileImageEnabled;
    }
}

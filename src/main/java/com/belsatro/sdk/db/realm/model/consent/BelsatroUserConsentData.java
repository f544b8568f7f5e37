/*
 * Records the user's answer to one consent. It is keyed by the consent key, so an insert-or-update
 * copy of a new answer for the same consent replaces the stored one. Unlike the consent models it
 * has a setter for every field, so an answer can be built field by field on the device.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user's answer to a consent.
 */
public class BelsatroUserConsentData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("consent_key")
    private String consentKey;

    /**
     * A boxed Boolean, so it has three states: yes, no, and null for no answer given. isConsent
     * returns the object as it is, and a caller that unboxes it to boolean gets a
     * NullPointerException when it is null.
     */
    @Expose
    @SerializedName("consent")
    private Boolean consent;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("consent_type")
    private String consentType;

    /**
     * A primitive, so it is false unless it is set or sent as true.
     */
    @Expose
    @SerializedName("is_accept_all")
    private boolean isAcceptAll;

    @Expose
    @SerializedName("requirement_for")
    private RealmList<String> requirementFor;

    public String getConsentKey() {
        return consentKey;
    }

    public void setConsentKey(String consentKey) {
        this.consentKey = consentKey;
    }

    public Boolean isConsent() {
        return consent;
    }

    public void setConsent(Boolean consent) {
        this.consent = consent;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConsentType() {
        return consentType;
    }

    public void setConsentType(String consentType) {
        this.consentType = consentType;
    }

    public boolean isAcceptAll() {
        return isAcceptAll;
    }

    public void setAcceptAll(boolean isAcceptAll) {
        this.isAcceptAll = isAcceptAll;
    }

    public RealmList<String> getRequirementFor() {
        return requirementFor;
    }

    public void setRequirementFor(RealmList<String> requirementFor) {
        this.requirementFor = requirementFor;
    }
}

/*
 * Groups four consent configurations (survey, contest, register and start) under one string key,
 * stored as a Realm record and filled by Gson from JSON. Each consent slot is a nested object that
 * stays null when its JSON key is absent, so callers should check it before use.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ConsentSettingsData extends RealmObject {

    /**
     * The primary key lets Realm replace an existing record with the same key on an
     * insert-or-update. The JSON may carry it as either key or consent_setup_key, and both map to
     * this field.
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "key", alternate = {"consent_setup_key"})
    private String key;

    @Expose
    @SerializedName("survey_consent")
    private BelsatroConsentData surveyConsent;

    @Expose
    @SerializedName("contest_consent")
    private BelsatroConsentData contestConsent;

    @Expose
    @SerializedName("register_consent")
    private BelsatroConsentData registerConsent;

    @Expose
    @SerializedName("start_consent")
    private BelsatroConsentData startConsent;

    // Getters & Setters

    public BelsatroConsentData getContestConsent() {
        return this.contestConsent;
    }

    public String getKey() {
        return this.key;
    }

    public BelsatroConsentData getRegisterConsent() {
        return this.registerConsent;
    }

    public BelsatroConsentData getStartConsent() {
        return this.startConsent;
    }

    public BelsatroConsentData getSurveyConsent() {
        return this.surveyConsent;
    }

    public void setContestConsent(BelsatroConsentData contestConsent) {
        this.contestConsent = contestConsent;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRegisterConsent(BelsatroConsentData registerConsent) {
        this.registerConsent = registerConsent;
    }

    public void setStartConsent(BelsatroConsentData startConsent) {
        this.startConsent = startConsent;
    }

    public void setSurveyConsent(BelsatroConsentData surveyConsent) {
        this.surveyConsent = surveyConsent;
    }
}

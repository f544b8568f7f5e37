/*
 * Realm-persisted root record describing an app's setup, keyed by a unique string and holding
 * nested models for its screens, navigation, consent, configuration and more. readAppData builds
 * one from streamed JSON with the shared Gson parser and stamps its local update time. getAppData
 * fetches a stored record from a given Realm by key. The local update time is separate from the
 * server's updated date, and the DataUpdateInterface accessors read and write it.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroDictionaryData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.RealmQueryHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import com.google.gson.stream.JsonReader;

import java.util.Date;

import org.json.JSONObject;

/**
 * Belsatro app data.
 */
public class BelsatroAppData extends RealmObject implements DataUpdateInterface {

    /**
     * Realm primary key, so each stored record has a distinct key; getAppData searches on this
     * field name.
     */
    @PrimaryKey
    @Expose @SerializedName("key")
    private String key;

    @Expose @SerializedName("title")
    private String title;

    @Expose @SerializedName("updated")
    private Date updated;

    /**
     * Has no Expose or SerializedName annotation, unlike the other fields; its value is assigned
     * by the constructor and by readAppData.
     */
    private Date internalUpdateTime;

    @Expose @SerializedName("toolbar")
    private BelsatroToolbarData toolbarData;

    @Expose @SerializedName("dictionary")
    private BelsatroDictionaryData dictionary;

    /**
     * Kept as a RealmList, so screens retain the order they had in the JSON array.
     */
    @Expose @SerializedName("screens")
    private RealmList<BelsatroScreenData> screens;

    @Expose @SerializedName("splash")
    private BelsatroSplashData splash;

    @Expose @SerializedName("share_settings")
    private BelsatroShareSettings shareSettings;

    @Expose @SerializedName("update_policy")
    private BelsatroUpdatePolicy updatePolicy;

    /**
     * Reads either consent_setup or consent from JSON, because the annotation lists consent as an
     * alternate name; output is written under consent_setup.
     */
    @Expose @SerializedName(value = "consent_setup", alternate = "consent")
    private ConsentSettingsData consent;

    @Expose @SerializedName("image")
    private BelsatroImageData image;

    @Expose @SerializedName("fallback_screen_key")
    private String fallbackScreen;

    @Expose @SerializedName("default_nav_item")
    private BelsatroNavigationData defaultNavItem;

    @Expose @SerializedName("studio_app_profile")
    private StudioAppProfile studioAppProfile;

    @Expose @SerializedName("config")
    private BelsatroAppConfig config;

    /**
     * Stored as a Realm model, but callers receive it as a JSONObject through getCustomData rather
     * than as this type.
     */
    @Expose @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * Stamps the current time from BelsatroUtil on each new instance, so a freshly built object
     * already has a local update time.
     */
    public BelsatroAppData() {
        setInternalUpdateTime(BelsatroUtil.time().getDateNow());
    }

    public String getFallbackScreen() { return fallbackScreen; }
    public String getKey() { return key; }
    public String getTitle() { return title; }
    public Date getUpdated() { return updated; }
    @Override public Date getInternalUpdateTime() { return internalUpdateTime; }
    public BelsatroToolbarData getToolbarData() { return toolbarData; }
    public RealmList<BelsatroScreenData> getScreens() { return screens; }
    public BelsatroSplashData getSplash() { return splash; }
    public BelsatroShareSettings getShareSettings() { return shareSettings; }
    public BelsatroUpdatePolicy getUpdatePolicy() { return updatePolicy; }
    public ConsentSettingsData getConsent() { return consent; }
    public BelsatroImageData getImage() { return image; }
    public BelsatroDictionaryData getDictionary() { return dictionary; }
    public BelsatroAppConfig getConfig() { return config; }
    public StudioAppProfile getStudioAppProfile() { return studioAppProfile; }
    public BelsatroNavigationData getDefaultNavItem() { return defaultNavItem; }

    /**
     * Converts the stored custom data to a JSONObject through getJSON, and returns null when no
     * custom data was set.
     */
    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }

    public void setFallbackScreen( String fb) { this.fallbackScreen = fb; }
    public void setKey( String k ) { this.key = k; }
    public void setTitle( String t) { this.title = t; }
    public void setUpdated( Date date) { this.updated = date; }
    @Override public void setInternalUpdateTime( Date date) { this.internalUpdateTime = date; }
    public void setToolbarData( BelsatroToolbarData data) { this.toolbarData = data; }
    public void setScreens( RealmList<BelsatroScreenData> data) { this.screens = data; }
    public void setSplash( BelsatroSplashData data) { this.splash = data; }
    public void setShareSettings( BelsatroShareSettings data) { this.shareSettings = data; }
    public void setUpdatePolicy( BelsatroUpdatePolicy data) { this.updatePolicy = data; }
    public void setConsent( ConsentSettingsData settingsData) { this.consent = settingsData; }
    public void setImage( BelsatroImageData imageData) { this.image = imageData; }
    public void setDictionary( BelsatroDictionaryData data) { this.dictionary = data; }
    public void setConfig( BelsatroAppConfig data) { this.config = data; }
    public void setStudioAppProfile( StudioAppProfile data) { this.studioAppProfile = data; }
    public void setDefaultNavItem( BelsatroNavigationData data) { this.defaultNavItem = data; }
    public void setCustomData( BelsatroCustomData data) { this.customData = data; }

    /**
     * Parses one app record from the reader with the shared Gson parser, casts it to this type and
     * stamps the moment of parsing as its local update time.
     */
    public static BelsatroAppData readAppData(JsonReader source){
        BelsatroAppData appData = (BelsatroAppData) BelsatroRealm.getGsonParser().fromJson(source, BelsatroAppData.class);
        appData.setInternalUpdateTime(new Date());
        return appData;
    }

    /**
     * Returns null at once for a null key and skips the query; otherwise returns the first record
     * in the given Realm whose key field equals the argument, as found by RealmQueryHelper.
     */
    public static BelsatroAppData getAppData(Realm realm, String key){
        if(key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroAppData.class, "key", key);
    }
}

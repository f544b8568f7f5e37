/*
 * Realm-stored settings for sharing content, mapped from JSON by JsonObjectMapper through the
 * @SerializedName keys. They hold the text of a share prompt (title, description, button text), an
 * icon, three analytics strings, per-platform app and store ids, a dynamic link host, a web URL
 * and a short link. Every field is a plain string or image reference with a matching getter and
 * setter. getImage and setImage hold no value and are separate from the icon.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import jsonmapper.JsonObjectMapper;

public class BelsatroShareSettings extends RealmObject {
    @Expose @SerializedName("title")
    private String title;

    @Expose @SerializedName("description")
    private String description;

    @Expose @SerializedName("share_button_text")
    private String shareButtonText;

    /**
     * This is the only stored image; getImage does not fall back to it.
     */
    @Expose @SerializedName("icon")
    private BelsatroImageData icon;

    /**
     * The three analytics strings are kept together as separate values and are not combined here.
     */
    @Expose @SerializedName("analytics_source")
    private String analyticsSource;

    @Expose @SerializedName("analytics_medium")
    private String analyticsMedium;

    @Expose @SerializedName("analytics_campaign")
    private String analyticsCampaign;

    /**
     * The iOS ids and the Android id are independent; any of them may be absent.
     */
    @Expose @SerializedName("ios_app_id")
    private String iosAppId;

    @Expose @SerializedName("ios_store_id")
    private String iosStoreId;

    @Expose @SerializedName("android_app_id")
    private String androidAppId;

    /**
     * Stored as given; this class builds no link from it, webUrl or shortLink.
     */
    @Expose @SerializedName("dynamic_link_host")
    private String dynamicLinkHost;

    @Expose @SerializedName("web_url")
    private String webUrl;

    @Expose @SerializedName("short_link")
    private String shortLink;

    /**
     * The realm argument is not used; the result comes from mapping the JSON object alone.
     */
    public static BelsatroShareSettings readData(Realm realm, JsonObject jsonObject) {
        return JsonObjectMapper.fromJson(jsonObject, BelsatroShareSettings.class);
    }

    public String getAnalyticsCampaign() {
        return analyticsCampaign;
    }

    public void setAnalyticsCampaign(String analyticsCampaign) {
        this.analyticsCampaign = analyticsCampaign;
    }

    public String getAnalyticsMedium() {
        return analyticsMedium;
    }

    public void setAnalyticsMedium(String analyticsMedium) {
        this.analyticsMedium = analyticsMedium;
    }

    public String getAnalyticsSource() {
        return analyticsSource;
    }

    public void setAnalyticsSource(String analyticsSource) {
        this.analyticsSource = analyticsSource;
    }

    public String getAndroidAppId() {
        return androidAppId;
    }

    public void setAndroidAppId(String androidAppId) {
        this.androidAppId = androidAppId;
    }

    public String getIosAppId() {
        return iosAppId;
    }

    public void setIosAppId(String iosAppId) {
        this.iosAppId = iosAppId;
    }

    public String getIosStoreId() {
        return iosStoreId;
    }

    public void setIosStoreId(String iosStoreId) {
        this.iosStoreId = iosStoreId;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getDynamicLinkHost() {
        return dynamicLinkHost;
    }

    public void setDynamicLinkHost(String dynamicLinkHost) {
        this.dynamicLinkHost = dynamicLinkHost;
    }

    public String getShareButtonText() {
        return shareButtonText;
    }

    public void setShareButtonText(String shareButtonText) {
        this.shareButtonText = shareButtonText;
    }

    public String getShortLink() {
        return shortLink;
    }

    public void setShortLink(String shortLink) {
        this.shortLink = shortLink;
    }

    // No image is stored; always returns null.
    public BelsatroImageData getImage() {
        return null;
    }

    // No image is stored; the value is ignored.
    public void setImage(BelsatroImageData icon) {
    }
}

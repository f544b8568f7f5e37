/*
 * Realm-stored configuration for one screen, built from JSON whose keys are given by the
 * @SerializedName annotations, with key as the Realm primary key. readScreenData turns either a
 * parsed JsonObject or a streaming JsonReader into an instance through JsonObjectMapper, and
 * getScreen loads a stored screen back by its key. The screen groups its toolbar, style, three
 * navigation blocks, corner buttons, analytics and three ad slots, each held as its own Realm
 * object. internalUpdateTime carries no serialization annotation; it is stamped at construction
 * and read or replaced through DataUpdateInterface. getDefaultNavItem is the only accessor with
 * logic, choosing a fallback navigation item.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONObject;

import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

/**
 * Represents screen data.
 */

public class BelsatroScreenData extends RealmObject implements DataUpdateInterface {

    /**
     * Unique per stored screen; getScreen queries this field by the literal name "key", so
     * renaming the field also requires changing that string.
     */
    @PrimaryKey
    @Expose @SerializedName("key")
    private String key;

    @Expose @SerializedName("title")
    private String title;

    /**
     * The JSON key "full_screen" differs from the field name; when nothing sets it, the Java
     * default false applies.
     */
    @Expose @SerializedName("full_screen")
    private boolean fullscreen;

    @Expose @SerializedName("swipe_to_close")
    private boolean swipeToClose;

    @Expose @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose @SerializedName("toolbar")
    private BelsatroToolbarData toolbar;

    @Expose @SerializedName("style")
    private BelsatroStyle style;

    /**
     * The top, bottom and menu blocks share one type; only bottomNav is consulted by
     * getDefaultNavItem.
     */
    @Expose @SerializedName("top_nav")
    private BelsatroNavigationBlockData topNav;

    @Expose @SerializedName("bottom_nav")
    private BelsatroNavigationBlockData bottomNav;

    @Expose @SerializedName("menu_nav")
    private BelsatroNavigationBlockData menuNav;

    @Expose @SerializedName("analytics")
    private BelsatroAnalyticsData analytics;

    @Expose @SerializedName("top_left_button")
    private BelsatroNavigationData topLeftButton;

    @Expose @SerializedName("top_right_button")
    private BelsatroNavigationData topRightButton;

    /**
     * Used as the default only while its internal URL is non-empty; otherwise getDefaultNavItem
     * falls back to bottomNav.
     */
    @Expose @SerializedName("default_nav_item")
    private BelsatroNavigationData defaultNavItem;

    // Ads
    @Expose @SerializedName("ad_top")
    private AdData adTopData;

    @Expose @SerializedName("ad_bottom")
    private AdData adBottomData;

    @Expose @SerializedName("ad_over")
    private AdData adOverData;

    // Internal time of the last update, set to now on creation
    private Date internalUpdateTime;

    /**
     * A public no-argument constructor is required for a RealmObject; it stamps the current time
     * so a fresh instance already carries an update time.
     */
    public BelsatroScreenData() {
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }

    // -------- TO OVERRIDE | START
    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    // -------- TO OVERRIDE | END

    public static BelsatroScreenData getScreen(Realm realm, final String key) {
        // At most one row can match because key is the primary key; the lookup goes through
        // RealmQueryHelper on the field named "key".
        return RealmQueryHelper.findFirstByField(realm, BelsatroScreenData.class, "key", key);
    }

    public AdData getAdBottom() {
        return adBottomData;
    }

    public void setAdBottom(AdData adBottomData) {
        this.adBottomData = adBottomData;
    }

    public AdData getAdOver() {
        return adOverData;
    }

    public void setAdOver(AdData adOverData) {
        this.adOverData = adOverData;
    }

    public AdData getAdTop() {
        return adTopData;
    }

    public void setAdTop(AdData adTopData) {
        this.adTopData = adTopData;
    }

    public BelsatroAnalyticsData getAnalytics() {
        return analytics;
    }

    public void setAnalytics(BelsatroAnalyticsData analytics) {
        this.analytics = analytics;
    }

    public BelsatroNavigationBlockData getBottomNav() {
        return bottomNav;
    }

    public void setBottomNav(BelsatroNavigationBlockData bottomNav) {
        this.bottomNav = bottomNav;
    }

    /**
     * Unwraps the stored custom data into a JSONObject; returns null when no custom data was set,
     * so callers must check for null.
     */
    public JSONObject getCustomData() {
        if (customData != null)
            return customData.getJSON();
        return null;
    }

    public void setCustomData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    public BelsatroNavigationData getDefaultNavItem() {
        // An explicit default wins only if it has a non-empty internal URL; an item that exists
        // but has an empty URL is skipped.
        if (defaultNavItem != null && !CTextUtils.isEmpty(defaultNavItem.getInternalUrl()))
            return defaultNavItem;
        // Fallback: the first entry of the bottom navigation list. Example: defaultNavItem with an
        // empty URL and a bottom list of [A, B] returns A.
        if (bottomNav != null) {
            RealmList<BelsatroNavigationData> navList = bottomNav.getNavList();
            if (navList != null && !navList.isEmpty())
                return navList.get(0);
        }
        // Reached when there is no usable default and the bottom list is missing or empty.
        return null;
    }

    public void setDefaultNavItem(BelsatroNavigationData defaultNavItem) {
        this.defaultNavItem = defaultNavItem;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String id) {
        this.key = id;
    }

    public BelsatroNavigationBlockData getMenuNav() {
        return menuNav;
    }

    public void setMenuNav(BelsatroNavigationBlockData menuNav) {
        this.menuNav = menuNav;
    }

    public boolean isSwipeToClose() {
        return swipeToClose;
    }

    public void setSwipeToClose(boolean swipeToClose) {
        this.swipeToClose = swipeToClose;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroToolbarData getToolbar() {
        return toolbar;
    }

    public void setToolbar(BelsatroToolbarData toolbar) {
        this.toolbar = toolbar;
    }

    public BelsatroNavigationData getTopLeftButton() {
        return topLeftButton;
    }

    public void setTopLeftButton(BelsatroNavigationData topLeftButton) {
        this.topLeftButton = topLeftButton;
    }

    public BelsatroNavigationBlockData getTopNav() {
        return topNav;
    }

    public void setTopNav(BelsatroNavigationBlockData topNav) {
        this.topNav = topNav;
    }

    public BelsatroNavigationData getTopRightButton() {
        return topRightButton;
    }

    public void setTopRightButton(BelsatroNavigationData topRightButton) {
        this.topRightButton = topRightButton;
    }

    /**
     * The realm argument is not used; the mapper builds the object from the JSON alone, so storing
     * it in Realm is left to the caller.
     */
    public static BelsatroScreenData readScreenData(Realm realm, JsonObject jsonObject) {
        return JsonObjectMapper.fromJson(jsonObject, BelsatroScreenData.class);
    }

    /**
     * Reads one whole JSON object from the reader's current position, then delegates to the
     * JsonObject overload.
     */
    public static BelsatroScreenData readScreenData(Realm realm, JsonReader jsonObjectSource) {
        return readScreenData(realm, BelsatroUtil.api().readJsonObject(jsonObjectSource));
    }
}

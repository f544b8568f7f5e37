/*
 * Realm record for one navigation item, which other records embed to say where a tap leads. An
 * item can swap itself for a version-gated alternative. checkAltNavigation compares the running
 * app version with the version the alternative names, then picks the alternative's navigation or
 * its fallback. The click listener and navigateToScreen always go through that check. Equality and
 * hashing follow the internal URL, so items that open the same URL collapse in sets and maps.
 * Static helpers pick the frame id for a container key, build the content fragment for the URL in
 * a bundle, and log a navigation analytics event.
 */
package com.belsatro.sdk.db.realm.model.app;

import android.content.Context;
import android.os.Bundle;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import org.json.JSONObject;

/**
 * One navigation item: what it shows and the internal URL it opens.
 */
public class BelsatroNavigationData extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    @Expose
    @SerializedName("alt_icon")
    private BelsatroImageData altIcon;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("internal_url")
    private String internalUrl;

    @Expose
    @SerializedName("error_internal_url")
    private String errorInternalUrl;

    @Expose
    @SerializedName("screen_key")
    private String screenKey;

    @Expose
    @SerializedName("target_frame_id")
    private String targetFrameId;

    @Expose
    @SerializedName("web")
    private BelsatroWebContent web;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * A primitive flag, so it reads false when the JSON omits it.
     */
    @Expose
    @SerializedName("is_close_current_screen")
    private boolean isCloseCurrentScreen;

    @Expose
    @SerializedName("is_toolbar_hidden")
    private boolean isToolbarHidden;

    /**
     * Optional version-gated replacement, read only by checkAltNavigation; when it is null this
     * item is used as it is.
     */
    @Expose
    @SerializedName("alt_android_navi")
    private BelsatroAltAndroidNaviData altAndroidNavi;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public BelsatroImageData getAltIcon() {
        return altIcon;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getInternalUrl() {
        return internalUrl;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public String getErrorInternalUrl() {
        return errorInternalUrl;
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getTargetFrameId() {
        return targetFrameId;
    }

    public BelsatroWebContent getWeb() {
        return web;
    }

    /**
     * Returns the JSON form of the stored custom data, or null when the item has none.
     */
    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }

    public boolean isCloseCurrentScreen() {
        return isCloseCurrentScreen;
    }

    public boolean isToolbarHidden() {
        return isToolbarHidden;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    @Override
    public BelsatroImageData getImage() {
        // The icon serves as the image for the image chooser; the alternative icon never does.
        return icon;
    }

    @Override
    public String getImageKey() {
        return icon != null ? icon.getImageKey() : null;
    }

    /**
     * The alternative navigation applies when this app's version is at least the one it names; an
     * older app gets its fallback. Without an alternative this navigation itself applies.
     */
    public BelsatroNavigationData checkAltNavigation() {
        // With no alternative, the version lookup is skipped entirely.
        if (altAndroidNavi == null) return this;
        // A version equal to the required one counts as new enough, because the test is >= 0. For
        // example, app 3.2 against a required 3.1.5 gives a positive result and picks the
        // alternative's navigation.
        BelsatroNavigationData target = compareVersions(BelsatroSettings.config().getVersionName(), altAndroidNavi.getVersion()) >= 0
                ? altAndroidNavi.getNavi() : altAndroidNavi.getFallback();
        // A missing navi or fallback falls back to this item, so the method never returns null.
        return target != null ? target : this;
    }

    /**
     * Compares only the numeric runs. Each string is split on runs of non-digits, and the pieces
     * are compared as longs from left to right; a missing or empty piece counts as 0. Example:
     * "2.10.1" against "2.9" gives [2,10,1] and [2,9]; 2 equals 2, then 10 > 9, so the result is
     * positive. "1.0" equals "1", and a null version equals "0". A digit run too long for a long
     * makes parseLong throw.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a != null ? a.split("\\D+") : new String[0];
        String[] pb = b != null ? b.split("\\D+") : new String[0];
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (va != vb) return Long.compare(va, vb);
        }
        return 0;
    }

    public OnBelsatroContentClick getOnBelsatroClickListener() {
        // The alternative is resolved on every call, so the version check uses the config at the
        // moment the listener is built, not when the item was stored.
        return new OnBelsatroContentClick().setData(checkAltNavigation());
    }

    public void navigateToScreen() {
        // Builds a fresh listener and opens its content at once, through the same alternative
        // check.
        getOnBelsatroClickListener().openContent();
    }

    /**
     * Two items are the same navigation when they open the same internal URL: a screen's default
     * item and its bottom item, or a menu item that repeats a bottom item. Without a URL, only the
     * item itself.
     */
    @Override
    public boolean equals(Object other) {
        // && binds tighter than ||, so the URL test runs only when the objects differ. A null URL
        // on this side makes two distinct items unequal, even when both URLs are null.
        return this == other || other instanceof BelsatroNavigationData && getInternalUrl() != null
                && getInternalUrl().equals(((BelsatroNavigationData) other).getInternalUrl());
    }

    @Override
    public int hashCode() {
        // Items that are equal by URL share the URL's hash. Items without a URL fall back to the
        // identity hash, which matches equals relying on identity in that case.
        return getInternalUrl() != null ? getInternalUrl().hashCode() : System.identityHashCode(this);
    }

    /**
     * The frame a navigation opens in: the popup frame for "popup", else the main frame.
     */
    public static int getTargetFrameID(String containerKey) {
        // A null key is not "popup", so it selects the main frame.
        return "popup".equals(containerKey) ? R.id.belsatro_screen_popup_dialog_fragment : R.id.belsatro_screen_main_fragment;
    }

    /**
     * The content fragment for the internal URL in the arguments, or null when none matches.
     */
    public static BelsatroContentFragment getTargetFrame(Context context, Bundle data) {
        // The URL comes from the bundle key intent_internal_url. The engine then updates that same
        // bundle before the fragment factory receives it, together with the engine's type.
        LinkEngine engine = BelsatroUtil.link(data.getString("intent_internal_url"));
        engine.updateDataFromUrl(data);
        return ContentPagerAdapter.createContentFragment(context, engine.getType(), data);
    }

    public static void analyticsInternalUrl(String internalUrl, String title, String action) {
        // Without a URL no event is built or logged.
        if (internalUrl == null) return;
        LinkEngine engine = BelsatroUtil.link(internalUrl);
        CABuilder builder = BelsatroAnalytic.event("navigation").setAction(action).addData("internal_url", internalUrl);
        // Type, key and title are added only when present, so an event always has an action and
        // internal_url and the rest is optional.
        if (engine.getType() != null) builder.addData("type", engine.getType());
        if (engine.getKey() != null) builder.addData("key", engine.getKey());
        if (title != null) builder.addData("title", title);
        // Sent only after all the data has been added.
        builder.log();
    }
}

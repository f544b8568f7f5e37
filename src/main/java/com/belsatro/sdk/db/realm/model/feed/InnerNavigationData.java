/*
 * Describes where and how a navigation block appears inside a feed: a location string, the linked
 * block, an integer offset, and swipe and sticky flags, all read from JSON by their serialized
 * names. It has no primary key and no static lookup, so it is reached through the feed record that
 * links to it. Accessors go through realmGet$ and realmSet$ like the other feed models, so a
 * managed proxy reads the stored row.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_feed_InnerNavigationDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class InnerNavigationData extends RealmObject
        implements com_belsatro_sdk_db_realm_model_feed_InnerNavigationDataRealmProxyInterface {

    /**
     * Known location values. setLocation accepts any string and nothing in this class compares
     * against these, so readers of getLocation must do the matching themselves.
     */
    public static final String LOCATION_TOP = "top";
    public static final String LOCATION_AFTER_HEADER = "after_header";
    public static final String LOCATION_BOTTOM = "bottom";

    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("navigation_block")
    private BelsatroNavigationBlockData navigationBlock;
    /**
     * A new instance holds 0 until JSON or setOffset supplies a value.
     */
    @Expose
    @SerializedName("offset")
    private int offset;
    @Expose
    @SerializedName("is_swipe_enabled")
    private boolean isSwipeEnabled;
    @Expose
    @SerializedName("is_sticky")
    private boolean isSticky;

    /**
     * Unlike the feed and page records, no update time is stamped, since this type does not
     * implement DataUpdateInterface.
     */
    public InnerNavigationData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getLocation() {
        return realmGet$location();
    }

    public BelsatroNavigationBlockData getNavigationBlock() {
        return realmGet$navigationBlock();
    }

    public int getOffset() {
        return realmGet$offset();
    }

    /**
     * Both flags are false on a new instance unless JSON or a setter turns them on.
     */
    public boolean isSticky() {
        return realmGet$isSticky();
    }

    public boolean isSwipeEnabled() {
        return realmGet$isSwipeEnabled();
    }

    public void setLocation(String location) {
        realmSet$location(location);
    }

    public void setNavigationBlock(BelsatroNavigationBlockData navigationBlock) {
        realmSet$navigationBlock(navigationBlock);
    }

    public void setOffset(int offset) {
        realmSet$offset(offset);
    }

    public void setSticky(boolean sticky) {
        realmSet$isSticky(sticky);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        realmSet$isSwipeEnabled(swipeEnabled);
    }

    /**
     * Plain-field accessors; a managed proxy overrides them to reach the stored row.
     */
    @Override
    public boolean realmGet$isSticky() {
        return isSticky;
    }

    @Override
    public boolean realmGet$isSwipeEnabled() {
        return isSwipeEnabled;
    }

    @Override
    public String realmGet$location() {
        return location;
    }

    @Override
    public BelsatroNavigationBlockData realmGet$navigationBlock() {
        return navigationBlock;
    }

    @Override
    public int realmGet$offset() {
        return offset;
    }

    @Override
    public void realmSet$isSticky(boolean isSticky) {
        this.isSticky = isSticky;
    }

    @Override
    public void realmSet$isSwipeEnabled(boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }

    @Override
    public void realmSet$location(String location) {
        this.location = location;
    }

    @Override
    public void realmSet$navigationBlock(BelsatroNavigationBlockData navigationBlock) {
        this.navigationBlock = navigationBlock;
    }

    @Override
    public void realmSet$offset(int offset) {
        this.offset = offset;
    }
}

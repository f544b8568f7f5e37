/*
 * Declares accessor pairs for inner navigation settings. The inner navigation fragment compares
 * location with "bottom" and passes isSwipeEnabled to its pager; isSticky and offset are plain
 * boolean and int values.
 */
package io.realm;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.feed.InnerNavigationData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_feed_InnerNavigationDataRealmProxyInterface {

    boolean realmGet$isSticky();

    boolean realmGet$isSwipeEnabled();

    String realmGet$location();

    BelsatroNavigationBlockData realmGet$navigationBlock();

    int realmGet$offset();

    void realmSet$isSticky(boolean isSticky);

    void realmSet$isSwipeEnabled(boolean isSwipeEnabled);

    void realmSet$location(String location);

    void realmSet$navigationBlock(BelsatroNavigationBlockData navigationBlock);

    void realmSet$offset(int offset);
}

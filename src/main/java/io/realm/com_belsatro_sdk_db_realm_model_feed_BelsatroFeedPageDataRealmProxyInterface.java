/*
 * Declares accessor pairs for one page of a feed: its pageKey and nextPageKey Strings, an
 * internalUpdateTime, and the content as a raw RealmList with no element type.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_feed_BelsatroFeedPageDataRealmProxyInterface {

    RealmList realmGet$content();

    Date realmGet$internalUpdateTime();

    String realmGet$nextPageKey();

    String realmGet$pageKey();

    void realmSet$content(RealmList content);

    void realmSet$internalUpdateTime(Date internalUpdateTime);

    void realmSet$nextPageKey(String nextPageKey);

    void realmSet$pageKey(String pageKey);
}

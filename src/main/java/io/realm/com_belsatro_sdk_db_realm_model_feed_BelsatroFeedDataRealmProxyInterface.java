/*
 * Declares the accessor pairs for a feed's persisted fields. These cover its key and title, header
 * and footer articles, ad, analytics and style data, and the current page. They also cover pinned
 * and scheduled items, counts, dates, and an InnerNavigationData of the type the inner navigation
 * fragment parses.
 */
package io.realm;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import java.util.Date;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_feed_BelsatroFeedDataRealmProxyInterface {

    AdData realmGet$adData();

    BelsatroAnalyticsData realmGet$analytics();

    Date realmGet$created();

    BelsatroCustomData realmGet$customData();

    int realmGet$dividerHeight();

    Date realmGet$firebaseDataUpdate();

    BelsatroArticleData realmGet$footer();

    BelsatroArticleData realmGet$header();

    InnerNavigationData realmGet$innerNavigation();

    Date realmGet$internalUpdateTime();

    /**
     * isCombineFeed is a primitive boolean, false until set.
     */
    boolean realmGet$isCombineFeed();

    String realmGet$key();

    BelsatroFeedPageData realmGet$page();

    /**
     * pinnedItems is a raw RealmList with no element type, so callers get Object elements and must
     * cast them.
     */
    RealmList realmGet$pinnedItems();

    /**
     * scheduledItems, despite its plural name, holds a single BelsatroArticleData, not a list.
     */
    BelsatroArticleData realmGet$scheduledItems();

    BelsatroStyle realmGet$style();

    String realmGet$title();

    /**
     * totalCount and dividerHeight are ints and read 0 until set.
     */
    int realmGet$totalCount();

    Date realmGet$updated();

    void realmSet$adData(AdData adData);

    void realmSet$analytics(BelsatroAnalyticsData analytics);

    void realmSet$created(Date created);

    void realmSet$customData(BelsatroCustomData customData);

    void realmSet$dividerHeight(int dividerHeight);

    void realmSet$firebaseDataUpdate(Date firebaseDataUpdate);

    void realmSet$footer(BelsatroArticleData footer);

    void realmSet$header(BelsatroArticleData header);

    void realmSet$innerNavigation(InnerNavigationData innerNavigation);

    void realmSet$internalUpdateTime(Date internalUpdateTime);

    void realmSet$isCombineFeed(boolean isCombineFeed);

    void realmSet$key(String key);

    void realmSet$page(BelsatroFeedPageData page);

    void realmSet$pinnedItems(RealmList pinnedItems);

    void realmSet$scheduledItems(BelsatroArticleData scheduledItems);

    void realmSet$style(BelsatroStyle style);

    void realmSet$title(String title);

    void realmSet$totalCount(int totalCount);

    void realmSet$updated(Date updated);
}

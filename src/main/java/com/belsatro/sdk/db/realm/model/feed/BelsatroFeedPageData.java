/*
 * Stores one page of feed content: an ordered list of articles keyed by page_key, with
 * next_page_key naming the page that follows. Pages are built from JSON by parseSinglePage and
 * found again by key with getFeedPageData. retainArticleContent adjusts a freshly parsed page so
 * that articles arriving without content reuse the content already stored under the same article
 * key. As in the feed record, public accessors go through realmGet$ and realmSet$ so that managed
 * proxies reach the stored row.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_feed_BelsatroFeedPageDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class BelsatroFeedPageData extends RealmObject implements DataUpdateInterface,
        com_belsatro_sdk_db_realm_model_feed_BelsatroFeedPageDataRealmProxyInterface {

    @PrimaryKey
    @Expose
    @SerializedName("page_key")
    private String pageKey;

    @Expose
    @SerializedName("content")
    private RealmList<BelsatroArticleData> content;

    @Expose
    @SerializedName("next_page_key")
    private String nextPageKey;

    /**
     * Set to the creation time by the constructor and not read from JSON.
     */
    private Date internalUpdateTime;

    public BelsatroFeedPageData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$internalUpdateTime(new Date());
    }

    public static BelsatroFeedPageData getFeedPageData(Realm realm, String pageKey) {
        return RealmQueryHelper.findFirstByField(realm, BelsatroFeedPageData.class, "pageKey", pageKey);
    }

    public RealmList<BelsatroArticleData> getContent() {
        return realmGet$content();
    }

    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    public String getNextPageKey() {
        return realmGet$nextPageKey();
    }

    public String getPageKey() {
        return realmGet$pageKey();
    }

    /**
     * Reads the next JSON object from the stream, then maps it exactly as the JsonObject overload
     * does; nothing is saved.
     */
    public static BelsatroFeedPageData parseSinglePage(Realm realm, JsonReader pageSource) {
        return parseSinglePage(realm, BelsatroUtil.api().readJsonObject(pageSource));
    }

    public static BelsatroFeedPageData parseSinglePage(Realm realm, JsonObject source) {
        return JsonObjectMapper.fromJson(source, BelsatroFeedPageData.class);
    }

    /**
     * A null realm or page makes this a no-op, but page.getContent() must not be null or the loop
     * throws. Each incoming article with null or empty content takes the content of the stored
     * article with the same key. Example: stored a1 has 3 content items and incoming a1 has an
     * empty list, so it ends with those 3; incoming a2 with 2 items keeps its 2; an a3 with no
     * stored copy is left alone. Call this before the new articles are saved under those keys, or
     * the lookup finds the new, empty copy.
     */
    public static void retainArticleContent(Realm realm, BelsatroFeedPageData page) {
        if(realm == null || page == null) return;
        for(BelsatroArticleData artData : page.getContent()) {
            BelsatroArticleData oldData = BelsatroArticleData.getArticle(realm, artData.getKey());
            if(oldData != null && (artData.getContent() == null || artData.getContent().isEmpty())) {
                artData.setContent(oldData.getContent());
            }
        }
    }

    public void setContent(RealmList<BelsatroArticleData> content) {
        realmSet$content(content);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        realmSet$internalUpdateTime(internalUpdateTime);
    }

    public void setNextPageKey(String nextPageKey) {
        realmSet$nextPageKey(nextPageKey);
    }

    public void setPageKey(String pageKey) {
        realmSet$pageKey(pageKey);
    }

    /**
     * The raw RealmList matches the proxy interface; getContent gives back the typed list.
     */
    @Override
    public RealmList realmGet$content() {
        return content;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public String realmGet$nextPageKey() {
        return nextPageKey;
    }

    @Override
    public String realmGet$pageKey() {
        return pageKey;
    }

    @Override
    public void realmSet$content(RealmList content) {
        this.content = content;
    }

    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public void realmSet$nextPageKey(String nextPageKey) {
        this.nextPageKey = nextPageKey;
    }

    @Override
    public void realmSet$pageKey(String pageKey) {
        this.pageKey = pageKey;
    }
}

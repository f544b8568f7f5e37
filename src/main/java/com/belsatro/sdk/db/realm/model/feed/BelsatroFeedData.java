/*
 * Holds one feed as a Realm record keyed by its key string, built from JSON whose member names
 * come from the @SerializedName annotations. JSON reaches it through parseSingleFeed, either as a
 * stream that is first read into a JsonObject or as a ready JsonObject, and is mapped onto a new
 * instance; getFeedData later finds a stored copy by key. Every public getter and setter goes
 * through the matching realmGet$ or realmSet$ accessor, so on a managed Realm proxy, which
 * overrides those accessors, reads and writes reach the stored row instead of the plain fields.
 * The feed links to its current page, header, footer, pinned articles and inner navigation as
 * Realm objects.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_feed_BelsatroFeedDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class BelsatroFeedData extends RealmObject implements DataUpdateInterface,
        com_belsatro_sdk_db_realm_model_feed_BelsatroFeedDataRealmProxyInterface {

    private static final String TAG = "BelsatroFeedData";
    public static final int DEFAULT_DIVIDER_HEIGHT = -1;

    /**
     * Primary key; getFeedData queries this field by its Java name "key", so renaming the field
     * breaks that lookup.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("created")
    private Date created;
    @Expose
    @SerializedName("updated")
    private Date updated;
    @Expose
    @SerializedName("total_count")
    private int totalCount;
    @Expose
    @SerializedName("is_combine_feed")
    private boolean isCombineFeed;
    @Expose
    @SerializedName("style")
    private BelsatroStyle style;
    @Expose
    @SerializedName("analytics")
    private BelsatroAnalyticsData analytics;
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;
    /**
     * A single linked page, not a list of pages; the page carries its own next_page_key for moving
     * on.
     */
    @Expose
    @SerializedName("page")
    private BelsatroFeedPageData page;
    @Expose
    @SerializedName("ad")
    private AdData adData;
    @Expose
    @SerializedName("header")
    private BelsatroArticleData header;
    @Expose
    @SerializedName("footer")
    private BelsatroArticleData footer;
    /**
     * Held as one BelsatroArticleData, not as a list.
     */
    @Expose
    @SerializedName("scheduled_items")
    private BelsatroArticleData scheduledItems;
    /**
     * A new instance holds Java's int default of 0 here, not DEFAULT_DIVIDER_HEIGHT, until the
     * JSON or setDividerHeight supplies a value.
     */
    @Expose
    @SerializedName("divider_height")
    private int dividerHeight;
    @Expose
    @SerializedName("inner_navigation")
    private InnerNavigationData innerNavigation;
    /**
     * To-many link to articles; on an instance whose JSON lacked pinned_items this may be null, so
     * code iterating getPinnedItems should check first.
     */
    @Expose
    @SerializedName("pinned_items")
    private RealmList<BelsatroArticleData> pinnedItems;
    private Date internalUpdateTime;
    private Date firebaseDataUpdate;
    
    /**
     * On a Realm proxy the object context is injected first because the proxy's realmSet$ writes
     * through that context; only then is the creation time stamped, so every instance, parsed or
     * created by hand, starts with a non-null internalUpdateTime.
     */
    public BelsatroFeedData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$internalUpdateTime(new Date());
    }

    /**
     * Matches on the primary-key field; when no feed has that key, RealmQueryHelper's no-match
     * result passes straight back, which TopicData's callers treat as null.
     */
    public static BelsatroFeedData getFeedData(Realm realm, String feedKey) {
        return RealmQueryHelper.findFirstByField(realm, BelsatroFeedData.class, "key", feedKey);
    }

    /**
     * Consumes the next JSON object from the reader through BelsatroUtil, so the stream is
     * expected to sit at an object start; the result is then mapped exactly as in the JsonObject
     * overload.
     */
    public static BelsatroFeedData parseSingleFeed(Realm realm, JsonReader source) {
        JsonObject json = BelsatroUtil.api().readJsonObject(source);
        return parseSingleFeed(realm, json);
    }

    /**
     * The result comes from JSON mapping alone; nothing here reads or writes the realm, so saving
     * it is left to the caller.
     */
    public static BelsatroFeedData parseSingleFeed(Realm realm, JsonObject json) {
        return JsonObjectMapper.fromJson(json, BelsatroFeedData.class);
    }

    public AdData getAd() {
        return realmGet$adData();
    }

    public BelsatroAnalyticsData getAnalytics() {
        return realmGet$analytics();
    }

    public Date getCreated() {
        return realmGet$created();
    }

    /**
     * Returns null when no custom data is stored. Otherwise it returns the JSON form held by
     * BelsatroCustomData.
     */
    public JSONObject getCustomData() {
        if(realmGet$customData() != null) {
            return realmGet$customData().getJSON();
        }
        return null;
    }

    public int getDividerHeight() {
        return realmGet$dividerHeight();
    }

    public Date getFirebaseDataUpdate() {
        return realmGet$firebaseDataUpdate();
    }

    public BelsatroArticleData getFooter() {
        return realmGet$footer();
    }

    public BelsatroArticleData getHeader() {
        return realmGet$header();
    }

    public InnerNavigationData getInnerNavigation() {
        return realmGet$innerNavigation();
    }

    /**
     * Together with setInternalUpdateTime this satisfies DataUpdateInterface, exposing the stamp
     * the constructor sets.
     */
    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    public String getKey() {
        return realmGet$key();
    }

    public BelsatroFeedPageData getPage() {
        return realmGet$page();
    }

    public RealmList<BelsatroArticleData> getPinnedItems() {
        return realmGet$pinnedItems();
    }

    public BelsatroArticleData getScheduledItems() {
        return realmGet$scheduledItems();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public int getTotalCount() {
        return realmGet$totalCount();
    }

    public Date getUpdated() {
        return realmGet$updated();
    }

    /**
     * The public pair drops the is prefix (isCombineFeed, setCombineFeed) while the Realm
     * accessors keep the field name isCombineFeed.
     */
    public boolean isCombineFeed() {
        return realmGet$isCombineFeed();
    }

    public void setAd(AdData adData) {
        realmSet$adData(adData);
    }

    public void setAnalytics(BelsatroAnalyticsData analytics) {
        realmSet$analytics(analytics);
    }

    public void setCombineFeed(boolean combineFeed) {
        realmSet$isCombineFeed(combineFeed);
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public void setCustomData(BelsatroCustomData customData) {
        realmSet$customData(customData);
    }

    public void setDividerHeight(int dividerHeight) {
        realmSet$dividerHeight(dividerHeight);
    }

    public void setFirebaseDataUpdate(Date firebaseDataUpdate) {
        realmSet$firebaseDataUpdate(firebaseDataUpdate);
    }

    public void setFooter(BelsatroArticleData footer) {
        realmSet$footer(footer);
    }

    public void setHeader(BelsatroArticleData header) {
        realmSet$header(header);
    }

    public void setInnerNavigation(InnerNavigationData innerNavigation) {
        realmSet$innerNavigation(innerNavigation);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        realmSet$internalUpdateTime(internalUpdateTime);
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    public void setPage(BelsatroFeedPageData page) {
        realmSet$page(page);
    }

    /**
     * Replaces the whole list reference; on an unmanaged instance the list passed in is held as
     * is, so later changes to that list show up through getPinnedItems.
     */
    public void setPinnedItems(RealmList<BelsatroArticleData> pinnedItems) {
        realmSet$pinnedItems(pinnedItems);
    }

    public void setScheduledItems(BelsatroArticleData scheduledItems) {
        realmSet$scheduledItems(scheduledItems);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setTotalCount(int totalCount) {
        realmSet$totalCount(totalCount);
    }

    public void setUpdated(Date updated) {
        realmSet$updated(updated);
    }

    /**
     * These realmGet$ and realmSet$ pairs touch the plain fields; a managed proxy overrides them,
     * which is why the public accessors above must call them instead of reading fields directly.
     */
    @Override
    public AdData realmGet$adData() {
        return adData;
    }

    @Override
    public BelsatroAnalyticsData realmGet$analytics() {
        return analytics;
    }

    @Override
    public Date realmGet$created() {
        return created;
    }

    @Override
    public BelsatroCustomData realmGet$customData() {
        return customData;
    }

    @Override
    public int realmGet$dividerHeight() {
        return dividerHeight;
    }

    @Override
    public Date realmGet$firebaseDataUpdate() {
        return firebaseDataUpdate;
    }

    @Override
    public BelsatroArticleData realmGet$footer() {
        return footer;
    }

    @Override
    public BelsatroArticleData realmGet$header() {
        return header;
    }

    @Override
    public InnerNavigationData realmGet$innerNavigation() {
        return innerNavigation;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public boolean realmGet$isCombineFeed() {
        return isCombineFeed;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public BelsatroFeedPageData realmGet$page() {
        return page;
    }

    /**
     * The raw RealmList matches the proxy interface signature; getPinnedItems gives back the typed
     * list.
     */
    @Override
    public RealmList realmGet$pinnedItems() {
        return pinnedItems;
    }

    @Override
    public BelsatroArticleData realmGet$scheduledItems() {
        return scheduledItems;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public int realmGet$totalCount() {
        return totalCount;
    }

    @Override
    public Date realmGet$updated() {
        return updated;
    }

    @Override
    public void realmSet$adData(AdData adData) {
        this.adData = adData;
    }

    @Override
    public void realmSet$analytics(BelsatroAnalyticsData analytics) {
        this.analytics = analytics;
    }

    @Override
    public void realmSet$created(Date created) {
        this.created = created;
    }

    @Override
    public void realmSet$customData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    @Override
    public void realmSet$dividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void realmSet$firebaseDataUpdate(Date firebaseDataUpdate) {
        this.firebaseDataUpdate = firebaseDataUpdate;
    }

    @Override
    public void realmSet$footer(BelsatroArticleData footer) {
        this.footer = footer;
    }

    @Override
    public void realmSet$header(BelsatroArticleData header) {
        this.header = header;
    }

    @Override
    public void realmSet$innerNavigation(InnerNavigationData innerNavigation) {
        this.innerNavigation = innerNavigation;
    }

    /**
     * Called by the constructor on every new instance, proxies included, after the context has
     * been injected.
     */
    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public void realmSet$isCombineFeed(boolean isCombineFeed) {
        this.isCombineFeed = isCombineFeed;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$page(BelsatroFeedPageData page) {
        this.page = page;
    }

    @Override
    public void realmSet$pinnedItems(RealmList pinnedItems) {
        this.pinnedItems = pinnedItems;
    }

    @Override
    public void realmSet$scheduledItems(BelsatroArticleData scheduledItems) {
        this.scheduledItems = scheduledItems;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$totalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public void realmSet$updated(Date updated) {
        this.updated = updated;
    }
}

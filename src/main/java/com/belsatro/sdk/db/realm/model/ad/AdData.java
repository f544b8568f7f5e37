/*
 * Realm-stored ad record parsed from JSON by Gson, kept as one row per key. It records where the
 * ad is placed, how often it repeats and at which positions, and when it applies. It also holds
 * what the ad shows: a navigation target, image, article, video, style, an AdMob unit or custom
 * data. Its own fetch time lets callers judge whether the stored copy is stale.
 */
package com.belsatro.sdk.db.realm.model.ad;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * An ad: its type and placement, how often it shows, and what it shows (image, article, video or AdMob unit).
 */
public class AdData extends RealmObject implements DataUpdateInterface {

    /**
     * Realm primary key: Realm keeps at most one AdData per key value, so the key identifies the
     * same ad across fetches.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("placement")
    private String placement;

    /**
     * A plain int, so a response without frequency leaves it at 0, which cannot be told apart from
     * an explicit 0.
     */
    @Expose
    @SerializedName("frequency")
    private int frequency;

    /**
     * A Realm list of integers; getPositions returns this list itself, so on a managed object it
     * is live and follows the stored row.
     */
    @Expose
    @SerializedName("positions")
    private RealmList<Integer> positions;

    @Expose
    @SerializedName("show_per_user")
    private int showPerUser;

    /**
     * Start and end are stored as parsed; nothing in this class compares them with the current
     * time or with each other.
     */
    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    private Date internalUpdateTime;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("ad_mob_android")
    private AdMobData adMobAndroid;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getPlacement() {
        return placement;
    }

    public int getFrequency() {
        return frequency;
    }

    public RealmList<Integer> getPositions() {
        return positions;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}

package com.belsatro.sdk.db.realm.model.sup;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A SUP entry: its article, topic and feed.
 */
public class BelsatroSUPData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("topic")
    private TopicData topic;

    @Expose
    @SerializedName("feed_key")
    private String feedKey;

    public String getKey() {
        return key;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public TopicData getTopic() {
        return topic;
    }

    public static BelsatroSUPData getSup(Realm realm, String key) {
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroSUPData.class, "key", key);
    }

    public static BelsatroSUPData getSupForFeed(Realm realm, String feedKey) {
        if (feedKey == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroSUPData.class, "feedKey", feedKey);
    }
}

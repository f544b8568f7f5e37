/*
 * Keeps the local follow state of topics, one stored record per topic id. follow and unFollow find
 * or create the record, set its flag and save it with copyToRealmOrUpdate, so they need the realm
 * to be in a write transaction. isFollowingTopic and getFollowedTopics read the flag back.
 * readTopicData turns the "topic" member of a JSON object into a record without saving it.
 */
package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.List;

public class TopicData extends RealmObject implements com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxyInterface {

    /**
     * Primary key, serialized as "key" but queried by its Java field name "topicId".
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String topicId;

    /**
     * Boxed so it has three states: null when never set, TRUE and FALSE. Only TRUE counts as
     * following in isFollowingTopic and getFollowedTopics.
     */
    @Expose
    private Boolean isFollowing;

    public TopicData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * A stored record comes back managed, so setting its flag already needs the caller's write
     * transaction; a missing one is created unmanaged. In both cases copyToRealmOrUpdate inserts
     * or overwrites the row with this primary key.
     */
    public static void follow(Realm realm, String topicId) {
        TopicData data = getTopic(realm, topicId);
        if(data == null) {
            data = new TopicData();
            data.setTopicKey(topicId);
        }
        data.setFollowing(Boolean.TRUE);
        realm.copyToRealmOrUpdate(data);
    }

    public static List<TopicData> getAllTopics(Realm real) {
        return real.where(TopicData.class).findAll();
    }

    /**
     * Filtering on TRUE leaves out both FALSE and never-set records.
     */
    public static RealmResults<TopicData> getFollowedTopics(Realm realm) {
        return realm.where(TopicData.class).equalTo("isFollowing", Boolean.TRUE).findAll();
    }

    public static TopicData getTopic(Realm realm, String topicId) {
        return RealmQueryHelper.findFirstByField(realm, TopicData.class, "topicId", topicId);
    }

    /**
     * An id that CTextUtils reports as empty is answered false without a query.
     */
    public static boolean isFollowingTopic(Realm realm, String topicId) {
        if(CTextUtils.isEmpty(topicId))
            return false;

        TopicData topic = RealmQueryHelper.findFirstByField(realm, TopicData.class, "topicId", topicId);
        if(topic == null)
            return false;

        // Comparing through Boolean.TRUE avoids unboxing a null flag, which would throw.
        return Boolean.TRUE.equals(topic.isFollowing());
    }

    /**
     * Returns null for a null object or a missing "topic" member. The member must be a JSON
     * primitive, since getAsString throws for objects and arrays. The record returned is either
     * the stored one or a new unsaved one, and this method writes nothing.
     */
    public static TopicData readTopicData(Realm realm, JsonObject jobj) {
        if(jobj == null)
            return null;

        JsonElement topicEl = jobj.get("topic");
        if(topicEl == null)
            return null;

        String topicId = topicEl.getAsString();
        TopicData data = getTopic(realm, topicId);
        if(data == null) {
            data = new TopicData();
            data.setTopicKey(topicId);
        }
        return data;
    }

    /**
     * Mirrors follow with FALSE, so unfollowing an unknown topic still stores a record, which
     * getAllTopics then includes.
     */
    public static void unFollow(Realm realm, String topicId) {
        TopicData data = getTopic(realm, topicId);
        if(data == null) {
            data = new TopicData();
            data.setTopicKey(topicId);
        }
        data.setFollowing(Boolean.FALSE);
        realm.copyToRealmOrUpdate(data);
    }

    public String getTopicKey() {
        return realmGet$topicId();
    }

    public Boolean isFollowing() {
        return realmGet$isFollowing();
    }

    public void setFollowing(Boolean following) {
        realmSet$isFollowing(following);
    }

    public void setTopicKey(String topicKey) {
        realmSet$topicId(topicKey);
    }

    @Override
    public Boolean realmGet$isFollowing() {
        return isFollowing;
    }

    @Override
    public String realmGet$topicId() {
        return topicId;
    }

    @Override
    public void realmSet$isFollowing(Boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    @Override
    public void realmSet$topicId(String topicId) {
        this.topicId = topicId;
    }
}

/*
 * Declares accessor pairs for a topic id and a boxed Boolean isFollowing, which can be null as
 * well as true or false.
 */
package io.realm;

/**
 * The accessors of com.belsatro.sdk.db.realm.model.feed.TopicData that Realm generates a proxy for.
 */
public interface com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxyInterface {

    Boolean realmGet$isFollowing();

    String realmGet$topicId();

    void realmSet$isFollowing(Boolean isFollowing);

    void realmSet$topicId(String topicId);
}

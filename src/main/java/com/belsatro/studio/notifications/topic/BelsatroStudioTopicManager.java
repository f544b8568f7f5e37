/*
 * Subscribes and unsubscribes the device from Firebase Cloud Messaging topics and mirrors the
 * result in a local Realm record, which isFollowing reads back. The listener variants log an
 * analytics event first, then call Firebase, and run an asynchronous Realm transaction only after
 * Firebase reports success. The listener is called once, from whichever branch finishes. The
 * single-argument variants defer to the TopicInterface defaults.
 */
package com.belsatro.studio.notifications.topic;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.notifications.topic.TopicInterface;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class BelsatroStudioTopicManager extends BelsatroLogService implements TopicInterface {

    /**
     * Logs a topic event with action follow and the topic id under key. It is called before the
     * subscription attempt, so it is recorded whether or not the subscription succeeds.
     */
    private void analyticTopicFollow(String topicId) {
        BelsatroAnalytic.event("topic")
                .setAction("follow")
                .addData("key", topicId)
                .log();
    }

    private void analyticTopicUnFollow(String topicId) {
        BelsatroAnalytic.event("topic")
                .setAction("unfollow")
                .addData("key", topicId)
                .log();
    }

    @Override
    public void followTopic(String topicId) {
        TopicInterface.super.followTopic(topicId);
    }

    @Override
    public boolean isFollowing(String topicId) {
        // Empty or null ids never count as followed, so no Realm read happens for them.
        if (TextUtils.isEmpty(topicId)) return false;
        Boolean following = BelsatroRealmHelper.read(realm -> {
            return TopicData.isFollowingTopic(realm, topicId);
        }).getData();
        // A null result from the read counts as not following; returning it directly would throw
        // while unboxing.
        if (following == null) return false;
        return following;
    }

    @Override
    public void unfollowTopic(String topicId) {
        TopicInterface.super.unfollowTopic(topicId);
    }

    @Override
    public void followTopic(String topicId, BelsatroResultListener<Boolean> listener) {
        analyticTopicFollow(topicId);
        FirebaseMessaging.getInstance().subscribeToTopic(topicId)
                .addOnCompleteListener(task -> {
                    // The local record is written only after Firebase confirms the subscription.
                    // Without this check the local state could claim a follow that Firebase never
                    // registered.
                    if (task.isSuccessful()) {
                        BelsatroRealmHelper.transaction(realm -> {
                            TopicData.follow(realm, topicId);
                        }).onSuccess(() -> {
                            d("Topic %s followed!", topicId);
                            if (listener != null) listener.onResult(true);
                        }).onError(e -> {
                            e("Topic %s follow attempt failed: %s", topicId, e.getMessage());
                            if (listener != null) listener.onResult(false);
                        }).runTransactionAsync();
                    } else {
                        d("Firebase subscription to a topic failed!\nTopic id: %s", topicId);
                        if (listener != null) listener.onResult(false);
                    }
                });
    }

    @Override
    public void unfollowTopic(String topicId, BelsatroResultListener<Boolean> listener) {
        analyticTopicUnFollow(topicId);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicId)
                .addOnCompleteListener(task -> {
                    // Here the listener reports the follow state that remains. It gets false after
                    // a successful unsubscribe and Realm update, and true when either Firebase or
                    // the Realm transaction fails.
                    if (task.isSuccessful()) {
                        BelsatroRealmHelper.transaction(realm -> {
                            TopicData.unFollow(realm, topicId);
                        }).onSuccess(() -> {
                            d("Topic %s unfollowed!", topicId);
                            if (listener != null) listener.onResult(false);
                        }).onError(e -> {
                            d("Topic %s unfollow attempt failed!", topicId);
                            if (listener != null) listener.onResult(true);
                        }).runTransactionAsync();
                    } else {
                        d("Firebase unsubscription to a topic failed!\nTopic id: %s", topicId);
                        if (listener != null) listener.onResult(true);
                    }
                });
    }

}

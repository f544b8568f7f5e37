/*
 * Handles topic follow and unfollow through one static instance that delegates to a pluggable
 * TopicInterface. Until setTopicInterface supplies an implementer, the follow, unfollow and check
 * calls report false. Follow and unfollow first read the locally stored TopicData in an
 * asynchronous Realm read. They call the implementer only when the stored state does not already
 * match the request. isFollowing skips the stored data and asks the implementer directly.
 */
package com.belsatro.sdk.service.notifications.topic;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;

public class BelsatroTopicManager {

    private final static String TAG = "BelsatroTopicManager";

    private static final BelsatroTopicManager instance = new BelsatroTopicManager();

    /**
     * Set topic implementer. To work BelsatroTopicManager needs implementation of TopicInterface.
     *
     * @param topicInterface implementer
     */
    public static void setTopicInterface(TopicInterface topicInterface) {
        instance.topicInterface = topicInterface;
    }

    /**
     * Null until setTopicInterface is called; isSetUp checks this field.
     */
    private TopicInterface topicInterface;

    /**
     * Subscribe topic.
     *
     * @param topic need to follow
     */
    public static void followTopic(String topic) {
        BelsatroTopicManager.followTopic(topic, null);
    }

    /**
     * Subscribe topic.
     *
     * @param topic need to follow
     */
    public static void followTopic(@NonNull final String topic, final BelsatroResultListener<Boolean> resultListener) {
        // An empty topic or a missing implementer reports false at once, before any database read.
        if (CTextUtils.isEmpty(topic) || !isSetUp()) {
            if (resultListener != null) resultListener.onResult(false);
            return;
        }
        BelsatroRealmHelper.read(realm -> {
            TopicData topicData = TopicData.getTopic(realm, topic);
            if (topicData != null) {
                return topicData.isFollowing();
            }
            // Null means there is no stored record, which is treated as not yet followed and
            // forwarded to the implementer.
            return null;
        }).onResult(isFollowing -> {
            if (Boolean.TRUE.equals(isFollowing)) {
                QLog.d(TAG, "Topic[%s] already followed", topic);
                if (resultListener != null) resultListener.onResult(true);
                return;
            }
            // The result listener is passed on, so the implementer reports the final outcome.
            instance.topicInterface.followTopic(topic, resultListener);
        }).runTransactionAsync();
    }

    /**
     * Does nothing.
     *
     * @param topic ignored
     */
    public static void unfollowTopic(String topic) {
    }

    /**
     * Unsubscribe topic.
     *
     * @param topic need to unfollow
     */
    public static void unfollowTopic(@NonNull final String topic, final BelsatroResultListener<Boolean> resultListener) {
        if (CTextUtils.isEmpty(topic) || !isSetUp()) {
            if (resultListener != null) resultListener.onResult(false);
            return;
        }
        BelsatroRealmHelper.read(realm -> {
            TopicData topicData = TopicData.getTopic(realm, topic);
            if (topicData != null) {
                return topicData.isFollowing();
            }
            return null;
        }).onResult(isFollowing -> {
            // Only a stored false short-circuits; a missing record or a stored true is forwarded
            // to the implementer.
            if (Boolean.FALSE.equals(isFollowing)) {
                QLog.d(TAG, "Topic[%s] is already unfollowed", topic);
                if (resultListener != null) resultListener.onResult(false);
                return;
            }
            instance.topicInterface.unfollowTopic(topic, resultListener);
        }).runTransactionAsync();
    }

    /**
     * Returns whether the topic is followed at the time.
     *
     * @param topic to check status
     */
    public static boolean isFollowing(String topic) {
        // Without an implementer this returns false without consulting the interface.
        boolean following = isSetUp() && instance.topicInterface.isFollowing(topic);
        QLog.d(TAG, "isFollowing(%s): %s", topic, following);
        return following;
    }

    private static boolean isSetUp() {
        return instance.topicInterface != null;
    }
}

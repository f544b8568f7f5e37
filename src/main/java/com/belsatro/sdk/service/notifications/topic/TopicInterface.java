/*
 * Follows and unfollows notification topics and reports whether a topic is followed. The
 * one-argument forms pass a null listener, so the two-argument forms must accept null.
 */
package com.belsatro.sdk.service.notifications.topic;

import com.belsatro.sdk.util.BelsatroResultListener;

public interface TopicInterface {
    default void followTopic(String topic) {
        followTopic(topic, null);
    }

    default void unfollowTopic(String topic) {
        unfollowTopic(topic, null);
    }

    boolean isFollowing(String topic);

    void followTopic(String topic, BelsatroResultListener<Boolean> listener);

    void unfollowTopic(String topic, BelsatroResultListener<Boolean> listener);
}

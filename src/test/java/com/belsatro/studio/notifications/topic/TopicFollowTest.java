/*
 * Taps the follow buttons in the topics article and checks three records of the follow state
 * together: the button's text and selection, BelsatroTopicManager.isFollowing, and the topic sets
 * kept by the Application's registration handler. The second test saves a followed topic in Realm
 * before the start, then clicks a button whose topic name is rejected and checks that the button
 * ends up unselected and enabled.
 */
package com.belsatro.studio.notifications.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.HostedStudioApplication;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The real FirebaseMessaging subscribes through Play services' registration service (its stand-in,
 * PlayServicesRegistration), and rejects an invalid topic name at once, which takes the
 * failed-subscription branch.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicFollowTest {

    @Test
    public void aTopicFollowedByFingerIsKeptAsFollowedAndUnfollowedAgain() throws Exception {
        Activity article = AppRunner.start("belsatro://article/topics");
        View root = article.getWindow().getDecorView();
        Taps.await(root, "Follow news");
        // The handler belongs to the Application, so this map is the one filled by the subscribe
        // calls made during this test.
        Map<String, Set<String>> subscriptions = ((HostedStudioApplication) RuntimeEnvironment.getApplication()).registration.subscriptions;

        Taps.tap(root, "Follow news");
        Taps.await(root, "Unfollow news");
        // The button is found by its new text; being selected is its followed look.
        assertTrue(find(root, "Unfollow news").isSelected());
        assertTrue(BelsatroTopicManager.isFollowing("news-topic"));
        // Any token may hold the topic, since tokens are random and more than one may have been
        // issued.
        assertTrue(subscriptions.values().stream().anyMatch(topics -> topics.contains("news-topic")));

        Taps.tap(root, "Unfollow news");
        Taps.await(root, "Follow news");
        assertFalse(find(root, "Follow news").isSelected());
        assertFalse(BelsatroTopicManager.isFollowing("news-topic"));
        // After unfollowing, no token may still hold news-topic.
        assertTrue(subscriptions.values().stream().noneMatch(topics -> topics.contains("news-topic")));
    }

    @Test
    public void followButtonsShowTheFollowStateAndAFailedSubscriptionLeavesTheTopicUnfollowed() throws Exception {
        // runTransactionSync writes the follow before the app starts, so the article opens with
        // news already followed.
        BelsatroRealmHelper.transaction((io.realm.Realm.Transaction) realm -> TopicData.follow(realm, "news-topic")).runTransactionSync();
        Activity article = AppRunner.start("belsatro://article/topics");
        View root = article.getWindow().getDecorView();
        // Follow sport showing means the buttons have been built.
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Follow sport"), 5000);
        assertTrue(find(root, "Unfollow news").isSelected());

        TopicFollowButton sport = find(root, "Follow sport");
        assertFalse(sport.isSelected());
        // performClick rather than Taps.tap, so the button's state can be read straight after the
        // click, before any idle.
        sport.performClick();
        // Disabled while the subscription is pending, and enabled again when it ends, here in
        // failure.
        assertFalse(sport.isEnabled());
        AppRunner.waitUntil(sport::isEnabled, 5000);

        assertEquals(List.of("Follow sport"), AppRunner.texts(sport));
        assertFalse(sport.isSelected());
        // The topic name is sport scores, with a space; the real FirebaseMessaging rejects it at
        // once.
        assertFalse(BelsatroTopicManager.isFollowing("sport scores"));
    }

    private static TopicFollowButton find(View view, String text) {
        // Matches a TopicFollowButton whose texts, including those of views inside it, contain the
        // given one.
        if (view instanceof TopicFollowButton && AppRunner.texts(view).contains(text)) return (TopicFollowButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TopicFollowButton found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives the swipe voting mode of a contest with synthetic touch gestures on the front card. A
 * right swipe votes and opens the shop for that participant, and a left swipe skips without
 * voting. An upward swipe opens the vote shop, and a swipe of zero length acts as a tap and opens
 * the participant. The "n / 3" counter tracks progress through the three entries, and next() takes
 * each started activity off the shadow application in order.
 */
package com.belsatro.sdk.activity.contest.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SwipeVoteTest {

    @Test
    public void swipeRightVotesLeftSkipsUpOpensTheShopAndATapTheParticipant() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/swipe-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Swipe entry 1"), 10_000);
        // Swipe mode is entered from the contest screen, and the counter "1 / 3" shows that the
        // first of three cards is in front.
        Taps.tap(root, "Swipe");
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("1 / 3"), 5_000);
        View front = root.findViewById(R.id.swipe_vote_fragment_front_container);
        int before = ContestRun.votes().size();

        // A move of the card's whole width to the right is taken as a vote, and the counter moves
        // on to the second card.
        swipe(front, front.getWidth(), 0);
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("2 / 3"), 5_000);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        assertEquals("swipe-contest-p1", ContestRun.votes().get(before).get("participant_key").getAsString());
        // that was my one free vote for it, and paid ones remain: the shop opens for it
        assertEquals("swipe-contest-p1", next().getStringExtra("intent_participant_key"));

        // A full width move to the left moves on to the last card.
        swipe(front, -front.getWidth(), 0);
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("3 / 3"), 5_000);
        // The pause gives any vote time to arrive, and the unchanged count of before + 1 shows
        // that skipping sent none.
        AppRunner.idle(600);
        assertEquals(before + 1, ContestRun.votes().size());

        // The upward swipe acts on the card in front, which is now p3, so the shop intent carries
        // p3's key.
        swipe(front, 0, -front.getHeight());
        Intent shop = next();
        assertEquals("shop", shop.getStringExtra("intent_belsatro_content_type"));
        assertEquals("vote-shop", shop.getStringExtra("intent_belsatro_key"));
        assertEquals("swipe-contest-p3", shop.getStringExtra("intent_participant_key"));

        // Down, move and up at the same point make a tap, which opens the participant's own
        // screen.
        swipe(front, 0, 0);
        Intent participant = next();
        assertEquals("participant", participant.getStringExtra("intent_belsatro_content_type"));
        assertEquals("swipe-contest-p3", participant.getStringExtra("intent_participant_key"));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the activity started
     * after the one seen before it.
     */
    static Intent next() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRunner.waitUntil(() -> app.peekNextStartedActivity() != null, 5_000);
        return app.getNextStartedActivity();
    }

    /** A finger put down on the card, moved by (dx, dy) and lifted. */
    static void swipe(View card, float dx, float dy) {
        // The three events share one down time and are spaced 50 ms apart. The down event lands on
        // the card's centre, and the move and the lift both land at the moved point, so the whole
        // distance counts as one drag. The events are dispatched to the card itself, so the
        // coordinates are the card's own.
        long t = SystemClock.uptimeMillis();
        float x = card.getWidth() / 2f, y = card.getHeight() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}

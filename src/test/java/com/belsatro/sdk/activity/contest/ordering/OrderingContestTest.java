package com.belsatro.sdk.activity.contest.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderingContestTest {

    @Test
    public void dragIntoTheTopSharesTheCardAndSendsTheOrderAsVotes() throws Exception {
        // a new process has no FileProvider roots yet (the JVM keeps those of an earlier test's data dir)
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/ordering-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Drag your top 3 above this line"), 10_000);
        RecyclerView list = root.findViewById(R.id.belsatro_contest_ordering_recycler);
        ParticipantOrderingAdapter adapter = (ParticipantOrderingAdapter) list.getAdapter();
        // the touch helper's move of the first row below the line up over the line
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1), line = list.findViewHolderForAdapterPosition(0);
        assertTrue(adapter.isDragAllowed(row));
        adapter.onItemMove(row, line, 1, 0);
        assertEquals(1, adapter.headerPosition);

        Taps.tap(root, "Share your top 3");
        View card = root.findViewById(R.id.contest_share_background_card);
        AppRunner.waitUntil(() -> AppRunner.texts(card).containsAll(List.of("Ordering entry 4", "Gold")), 5_000);
        // the card holds its whole width and its footer
        assertTrue(card.findViewById(R.id.contest_share_inner_layout).getWidth() <= card.getWidth());
        assertTrue(card.findViewById(R.id.contest_share_bottom_text).getHeight() > 0);
        Taps.tap(card, "Share");
        AppRunner.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5_000);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));

        // the order is sent when the screen is left: the top row gets the gold votes
        int before = ContestRun.votes().size();
        ContestRun.close();
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        JsonObject vote = ContestRun.votes().get(before);
        assertEquals("ordering-contest-p4", vote.get("participant_key").getAsString());
        assertEquals(3, vote.get("free_votes").getAsInt());
    }

    @Test
    public void aDataUpdateAfterTheVotedRowWasDraggedBelowTheLineKeepsTheLineAtTheTop() throws Exception {
        // a row dragged over the line and sent as votes when the screen is left
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/ordering-contest");
        RecyclerView list = screen.findViewById(R.id.belsatro_contest_ordering_recycler);
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1 && list.findViewHolderForAdapterPosition(1) != null, 10_000);
        ((ParticipantOrderingAdapter) list.getAdapter()).onItemMove(list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0), 1, 0);
        int before = ContestRun.votes().size();
        ContestRun.close();
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);

        // back on the screen the voted row stands over the line; it is dragged back below it
        BelsatroScreenActivity again = ContestRun.open("belsatro://contest/ordering-contest");
        RecyclerView rows = again.findViewById(R.id.belsatro_contest_ordering_recycler);
        AppRunner.waitUntil(() -> rows.getAdapter() != null && ((ParticipantOrderingAdapter) rows.getAdapter()).headerPosition == 1 && rows.findViewHolderForAdapterPosition(1) != null, 10_000);
        ParticipantOrderingAdapter adapter = (ParticipantOrderingAdapter) rows.getAdapter();
        adapter.onItemMove(rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1), 0, 1);
        assertEquals(0, adapter.headerPosition);

        // the contest's data comes again, as a live update brings it
        java.lang.reflect.Field loader = com.belsatro.sdk.activity.contest.ContestSkinFragment.class.getDeclaredField("loader");
        loader.setAccessible(true);
        ((com.belsatro.sdk.util.view.contest.ContestDataLoader) loader.get(androidx.fragment.app.FragmentManager.findFragment(rows))).load();
        AppRunner.idle(500);
        assertEquals(0, adapter.headerPosition);
    }
}

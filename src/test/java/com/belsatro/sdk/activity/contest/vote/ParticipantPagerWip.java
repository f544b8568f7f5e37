package com.belsatro.sdk.activity.contest.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ParticipantPagerWip {

    @Test
    public void probe() throws Exception {
        BelsatroScreenActivity contest = ContestRun.open(System.getProperty("dbg.link", "belsatro://contest/photo-contest"));
        View root = contest.getWindow().getDecorView();
        AppRunner.waitUntil(() -> !ContestRun.all(root, R.id.participant_skin_default_button).isEmpty() || !ContestRun.all(root, R.id.participant_skin_default_rating_button).isEmpty(), 10_000);
        List<View> cards = ContestRun.all(root, R.id.participant_skin_default_button);
        if (cards.isEmpty()) cards = ContestRun.all(root, R.id.participant_skin_default_rating_button);
        cards.get(0).performClick();
        Activity pager = AppRunner.nextScreen(5_000);
        System.out.println("X " + pager.getIntent().getExtras());
        AppRunner.idle(2000);
        View proot = pager.getWindow().getDecorView();
        System.out.println("T " + AppRunner.texts(proot));
        for (int id : new int[]{R.id.belsatro_vote_bottom_fragment_vote_button, R.id.belsatro_vote_bottom_fragment_unvote_button, R.id.belsatro_vote_bottom_fragment_buy_more_button, R.id.belsatro_vote_top_fragment_vote_counts_layout_green, R.id.belsatro_rating_bottom_fragment_rating_bar, R.id.belsatro_rating_bottom_fragment_average_rating_text, R.id.belsatro_rating_bottom_fragment_user_count})
            for (View v : ContestRun.all(proot, id)) System.out.println("V " + pager.getResources().getResourceEntryName(id) + " shown=" + v.isShown() + " " + v);
    }
}

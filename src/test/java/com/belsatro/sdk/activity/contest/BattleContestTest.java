/*
 * Opens a battle contest, votes for the first side and checks the percentage shares the vote
 * reveals. It then checks that each share's text colour differs from its card's background, and
 * taps the same side again to send a withdrawal. The server's recorded votes, read through
 * ContestRun.votes, confirm each vote by growing past their earlier size.
 */
package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BattleContestTest {

    @Test
    public void battleShowsTwoSidesAndAVoteRevealsTheShares() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/battle-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Battle entry 2"), 10_000);
        View side1 = root.findViewById(R.id.belsatro_battle_contest_vote_button_1);
        AppRunner.waitUntil(side1::isShown, 5_000);
        // Before any vote, no text on screen ends in "%", so the shares are hidden until the user
        // votes.
        assertTrue(AppRunner.texts(root).stream().noneMatch(t -> t.endsWith("%")));
        int before = ContestRun.votes().size();
        // The tap goes to the first vote-button root inside side 1. The server's vote list then
        // grows, and its new entry must name battle-contest-p1.
        Taps.tap(ContestRun.all(side1, R.id.belsatro_vote_button_root).get(0));
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        assertEquals("battle-contest-p1", ContestRun.votes().get(before).get("participant_key").getAsString());
        // 6 + 1 of 9 + 1 votes, and 3 of 10
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("70%", "30%")), 5_000);
        // each share readable on its card
        for (int side : new int[]{R.id.belsatro_battle_contest_vote_button_1, R.id.belsatro_battle_contest_vote_button_2}) {
            BelsatroVoteButton button = root.findViewById(side);
            TextView share = button.findViewById(R.id.vote_button_result_percentage);
            assertNotEquals(share.getCurrentTextColor(), button.getCardBackgroundColor().getDefaultColor());
        }

        // tapping my side again takes the vote back
        AppRunner.idle(600);
        Taps.tap(ContestRun.all(side1, R.id.belsatro_vote_button_root).get(0));
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before + 1, 5_000);
        // The second new vote entry carries free_votes -1, which is how the taken-back vote
        // reaches the server.
        assertEquals(-1, ContestRun.votes().get(before + 1).get("free_votes").getAsInt());
    }
}

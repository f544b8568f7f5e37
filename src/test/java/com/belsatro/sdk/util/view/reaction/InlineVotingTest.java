/*
 * Opens an article holding an inline contest, a poll and a grid of participants, taps a vote
 * button in each, and checks both the vote the server got and the label or count shown after. The
 * server's votes are read by position in ContestRun.votes(). Each check waits for that list to
 * grow past the size it had before the tap and reads the entry at that index. The 3000dp-tall
 * screen keeps all three blocks laid out, so their texts and buttons are found without scrolling.
 */
package com.belsatro.sdk.util.view.reaction;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class InlineVotingTest {

    private static String text(View root, int id, int index) {
        // ContestRun.all gives the views with that id under root, and index picks one of them.
        return ((TextView) ContestRun.all(root, id).get(index)).getText().toString();
    }

    /** Taps the vote button ({@code id}) of the {@code index}th participant, as a finger does: on its inner root. */
    private static void tapVote(View root, int id, int index) {
        // Finds the vote button's inner root within that button and taps the first match.
        Taps.tap(ContestRun.all(ContestRun.all(root, id).get(index), R.id.belsatro_vote_button_root).get(0));
    }

    /** The server's last vote: participant key and free votes. */
    private static String lastVote(int before) {
        // before is the count of votes taken before the tap, so the new vote is the one at that
        // index.
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        com.google.gson.JsonObject vote = ContestRun.votes().get(before);
        // Formats a vote as key and free votes, for example "p2 1" for one free vote for p2.
        return vote.get("participant_key").getAsString() + " " + vote.get("free_votes").getAsInt();
    }

    @Test
    public void votesFromTheInlineContestPollAndGridReachTheServerAndTheirCountsComeBack() throws Exception {
        View root = AppRunner.start("belsatro://article/inline-voting").getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("Battle entry 2", "3: Poll entry 3", "Photo contest entry 12")), 10_000);

        // inline contest (one free vote in the contest): the button turns to Voted on both entries
        int before = ContestRun.votes().size();
        // Taps the view showing "Vote"; with one free vote in the contest, both entries turn to
        // "Voted".
        Taps.tap(root, "Vote");
        assertEquals("battle-contest-p1 1", lastVote(before));
        AppRunner.waitUntil(() -> List.of("Voted", "Voted").equals(List.of(text(root, R.id.participant_skin_mini_vote_button, 0), text(root, R.id.participant_skin_mini_vote_button, 1))), 5_000);

        // poll: its row's count goes from 9 to 10
        tapVote(root, R.id.participant_skin_result_vote_button, 0);
        // before + 1, since the inline contest's vote already fills index before.
        assertEquals("poll-contest-p1 1", lastVote(before + 1));
        AppRunner.waitUntil(() -> "10".equals(text(root, R.id.participant_skin_result_vote_count, 0)), 5_000);

        // grid: entry 2 from 33 to 34
        tapVote(root, R.id.participant_skin_default_vote_button, 1);
        // The third vote, at index before + 2, goes to grid participant p2.
        assertEquals("p2 1", lastVote(before + 2));
        AppRunner.waitUntil(() -> "34".equals(text(root, R.id.participant_skin_default_vote_count, 1)), 5_000);
    }
}

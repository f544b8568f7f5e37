/*
 * Opens a poll contest on a fixed 360x640 dp xxhdpi screen and checks the answers with their ranks
 * and counts, the total answer count, and the result bars. Each bar is scaled against the leader's
 * votes.
 */
package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PollContestTest {

    @Test
    public void pollShowsItsAnswersWithSharesAndTheVoterCount() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/poll-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("3: Poll entry 3"), 10_000);
        assertTrue(AppRunner.texts(root).toString(), AppRunner.texts(root).containsAll(List.of("Poll", "6 answers", "1: Poll entry 1", "9", "2: Poll entry 2", "6", "3: Poll entry 3", "3")));
        // each row's bar is its share of the leader's votes
        AppRunner.waitUntil(() -> ((ProgressBar) ContestRun.all(root, R.id.participant_skin_result_progress).get(2)).getProgress() == 300, 5_000);
        List<View> bars = ContestRun.all(root, R.id.participant_skin_result_progress);
        assertEquals(900, ((ProgressBar) bars.get(0)).getMax());
        assertEquals(List.of(900, 600, 300), List.of(((ProgressBar) bars.get(0)).getProgress(), ((ProgressBar) bars.get(1)).getProgress(), ((ProgressBar) bars.get(2)).getProgress()));
    }
}

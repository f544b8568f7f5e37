/*
 * Tests the participant pager that opens from a contest's participant card. A pager helper opens a
 * contest and taps its first card, accepting either a plain or a rating card. The tests then vote
 * and unvote, open the pager from a participant link, and rate with the star bar while checking
 * the recorded votes and the shown averages. ContestRun.votes() is read by index from a count
 * taken before each action, so only the votes that action sent are checked.
 */
package com.belsatro.sdk.activity.contest.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The fixed width, height and density give a stable layout, which the geometry check on the unvote
 * button and the fractional taps on the rating bar depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ParticipantPagerTest {

    /** Opens the contest and taps its first participant card: the pager is the next screen. */
    static View pager(String link) throws Exception {
        View root = ContestRun.open(link).getWindow().getDecorView();
        // Plain contests show default buttons and rating contests show rating buttons, so the wait
        // ends as soon as either kind is on screen.
        AppRunner.waitUntil(() -> !ContestRun.all(root, R.id.participant_skin_default_button).isEmpty() || !ContestRun.all(root, R.id.participant_skin_default_rating_button).isEmpty(), 10_000);
        List<View> cards = ContestRun.all(root, R.id.participant_skin_default_button);
        // The list of default buttons is read first and the rating buttons are used only when it
        // is empty, so a contest with both kinds always taps a default card.
        if (cards.isEmpty()) cards = ContestRun.all(root, R.id.participant_skin_default_rating_button);
        Taps.tap(cards.get(0));
        // The tap starts a new activity; its decor view, not the contest's, is what the tests
        // search.
        Activity pager = AppRunner.nextScreen(5_000);
        return pager.getWindow().getDecorView();
    }

    @Test
    public void pagerVotesAndTakesTheVoteBack() throws Exception {
        View root = pager("belsatro://contest/photo-contest");
        // "36" is the participant's vote count before the test votes, and it rises by one with the
        // vote.
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("Photo contest entry 1", "Participant 1", "36")), 10_000);
        View vote = root.findViewById(R.id.belsatro_vote_bottom_fragment_vote_button), unvote = root.findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button);
        AppRunner.waitUntil(vote::isShown, 5_000);
        assertTrue(!unvote.isShown());
        int before = ContestRun.votes().size();

        // The vote control is a container, so the tap goes to the first view with the vote button
        // root id inside it.
        Taps.tap(ContestRun.all(vote, R.id.belsatro_vote_button_root).get(0));
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("37") && unvote.isShown(), 5_000);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        assertEquals("p1", ContestRun.votes().get(before).get("participant_key").getAsString());
        // A vote sends +1 and taking it back sends -1, so the server sees the two as matching
        // entries.
        assertEquals(1, ContestRun.votes().get(before).get("free_votes").getAsInt());

        // its face, drawn into the button's round card, lies whole inside the circle
        android.graphics.RectF face = new android.graphics.RectF(((android.widget.ImageView) unvote).getDrawable().getBounds());
        ((android.widget.ImageView) unvote).getImageMatrix().mapRect(face);
        face.offset(unvote.getPaddingLeft(), unvote.getPaddingTop());
        float r = unvote.getWidth() / 2f;
        // Half the rect's diagonal must not exceed the button's half width; a 40 by 40 px face has
        // a half diagonal of about 28.3 px, so it needs a button at least 57 px wide.
        assertTrue(face.toString(), Math.hypot(face.width() / 2, face.height() / 2) <= r);

        AppRunner.idle(600);
        Taps.tap(unvote);
        // Unvoting brings the count back from 37 to 36 and hides the unvote button again.
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("36") && !unvote.isShown(), 5_000);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before + 1, 5_000);
        assertEquals(-1, ContestRun.votes().get(before + 1).get("free_votes").getAsInt());
    }

    @Test
    public void aParticipantLinkOpensThePagerOnItsParticipant() throws Exception {
        // The participant link starts the pager directly, with no contest screen before it, on
        // participant 3.
        View root = AppRunner.start("belsatro://participant/p3").getWindow().getDecorView();
        Taps.await(root, t -> t.containsAll(List.of("Photo contest entry 3", "Participant 3", "30")));
    }

    @Test
    public void pagerRatingReachesTheServerAndTheAverageShows() throws Exception {
        View root = pager("belsatro://contest/rating-contest");
        // The entry starts with an average of 1.5 stars from 1 voter, which is 3 votes on the
        // 10-vote scale.
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("Rating entry 3", "1.5", "1")), 10_000);
        BelsatroRatingBar bar = root.findViewById(R.id.belsatro_rating_bottom_fragment_rating_bar);
        int before = ContestRun.votes().size();

        // a finger on the middle of the 3rd of 5 stars: whole stars, so 3 stars
        Taps.tap(bar, 0.5f);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        JsonObject vote = ContestRun.votes().get(before);
        assertEquals("rating-contest-p3", vote.get("participant_key").getAsString());
        assertEquals("rating", vote.get("vote_type").getAsString());
        // Three of five stars is 6 of 10 votes; (3 + 6) / 2 = 4.5 votes is 2.25 stars, shown as
        // 2.3.
        assertEquals(6, vote.get("free_votes").getAsInt());
        // (3 + 6 votes) / 2 voters, on the 5 star scale of 10 votes
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("2.3", "2")), 5_000);

        // a second rating replaces the first: (3 + 4 votes) / 2 voters
        AppRunner.idle(600);
        // Each star covers a fifth of the bar, so 0.3 falls on the 2nd star (0.2 to 0.4), just as
        // 0.5 fell on the 3rd.
        Taps.tap(bar, 0.3f); // the middle of the 2nd star
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before + 1, 5_000);
        // Two stars are 4 votes; (3 + 4) / 2 = 3.5 votes is 1.75 stars, shown as 1.8.
        assertEquals(4, ContestRun.votes().get(before + 1).get("free_votes").getAsInt());
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("1.8"), 5_000);
        String p3 = AppRunner.http("GET", "/api/participants/rating-contest-p3", null);
        // The server's count is 3 + 4 = 7, so the second rating replaced the 6 votes of the first
        // rather than adding to them.
        assertTrue(p3, p3.contains("\"count\":7,"));
    }
}

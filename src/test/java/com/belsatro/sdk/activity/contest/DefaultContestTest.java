/*
 * Robolectric tests drive the default contest screen end to end: each opens a contest link through
 * ContestRun, waits on the texts AppRunner gathers from the view tree, taps through Taps, and
 * checks both the grid and the vote records that ContestRun.votes() lists. Votes are matched by
 * position: a test notes the record count before tapping and reads the records added after it, so
 * that list acts as state shared across tests. The static card and count helpers find a
 * participant's card by its visible title and read its vote counter, and the waits look the card
 * up again rather than holding an earlier view.
 */
package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.contest.create.ParticipateAndEditTest;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultContestTest {

    /** The card of the participant titled {@code title} in the grid. */
    static View card(View root, String title) {
        // Scans every default-skin title view under root; only a shown view whose text matches
        // exactly counts, so a hidden copy of the same title is passed over.
        for (View t : ContestRun.all(root, R.id.participant_skin_default_title)) {
            if (t.isShown() && title.equals(((TextView) t).getText().toString())) {
                View card = t;
                while (ContestRun.all(card, R.id.participant_skin_default_vote_button).isEmpty()) card = (View) card.getParent();
                return card;
            }
        }
        // The failure lists every text under root, so a wrong title shows what the grid actually
        // held.
        throw new AssertionError("no card " + title + " in " + AppRunner.texts(root));
    }

    static String count(View card) {
        // Reads the first vote-count view inside the card as a string, for example "33", so
        // callers compare text and not numbers.
        return ((TextView) ContestRun.all(card, R.id.participant_skin_default_vote_count).get(0)).getText().toString();
    }

    @Test
    public void voteFromTheGridReachesTheServerThanksUnvoteTakesItBackAndTheResultsTabShowsTheTop() throws Exception {
        // The participant link for p2 still lands on the grid, where entry 2 must show 33 votes
        // before any tap.
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/photo-contest/participant/p2");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Photo contest entry 2"), 10_000);
        View card = card(root, "Photo contest entry 2");
        assertEquals("33", count(card));
        View button = ContestRun.all(card, R.id.belsatro_vote_button_root).get(0);
        AppRunner.waitUntil(() -> button.isShown(), 5_000);
        // The vote this tap sends becomes the record at index before, and the later unvote becomes
        // the record at before + 1.
        int before = ContestRun.votes().size();

        Taps.tap(button);
        // One tap must both raise the shown count from 33 to 34 and add a server record for p2
        // with free_votes 1.
        AppRunner.waitUntil(() -> "34".equals(count(card(root, "Photo contest entry 2"))), 5_000);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        JsonObject vote = ContestRun.votes().get(before);
        assertEquals("p2", vote.get("participant_key").getAsString());
        assertEquals(1, vote.get("free_votes").getAsInt());
        AppRunner.waitUntil(() -> AppRunner.texts(root).containsAll(List.of("Thanks for voting", "Your vote is counted")), 5_000);
        Taps.tap(root, "Close");
        AppRunner.waitUntil(() -> !AppRunner.texts(root).contains("Thanks for voting"), 5_000);

        // one free vote a participant, removal allowed: the next tap takes the vote back
        AppRunner.idle(600);
        // The card and its button are found again after the dialog closes; the same button now
        // removes the vote.
        View voted = ContestRun.all(card(root, "Photo contest entry 2"), R.id.belsatro_vote_button_root).get(0);
        assertTrue("the unvote button shows", voted.isShown());
        Taps.tap(voted);
        AppRunner.waitUntil(() -> "33".equals(count(card(root, "Photo contest entry 2"))), 5_000);
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before + 1, 5_000);
        // The removal arrives as a second record with free_votes -1, while the card goes back to
        // 33.
        assertEquals(-1, ContestRun.votes().get(before + 1).get("free_votes").getAsInt());

        Taps.tap(root, "Results");
        // containsAll checks the two texts anywhere in the tree, so their order on the Results tab
        // is not tested.
        Taps.await(root, t -> t.containsAll(List.of("2: Photo contest entry 2", "36"))); // entry 1 may be renamed by another test
    }

    @Test
    public void pullToRefreshFetchesTheParticipantsAgain() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/photo-contest");
        View root = screen.getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Photo contest entry 1"));
        // A multipart form with only a title field, posted by a separate OkHttp client straight to
        // the server, so the app learns of the change only by fetching again.
        okhttp3.RequestBody retitle = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("title", "Entry 1 renamed").build();
        try (okhttp3.Response edited = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(AppRunner.url("/api/participants/p1/update")).post(retitle).build()).execute()) {
            assertEquals(200, edited.code()); // as an edit from another phone
        }
        // The refresh listener is called directly instead of a swipe; the new title showing proves
        // the participants were requested again.
        ParticipateAndEditTest.fragment(screen, BelsatroDefaultContestFragment.class).refreshListener.onRefresh();
        Taps.await(root, t -> t.contains("Entry 1 renamed"));
    }

    @Test
    public void anAnonymousVoteInAMembersOnlyContestOffersSignIn() throws Exception {
        // The photo contest's data is copied under the key members-contest with anonymous voting
        // turned off, and the server serves that copy.
        JsonObject members = AppRunner.data("contests/photo-contest");
        members.addProperty("key", "members-contest");
        members.getAsJsonObject("contest_config").addProperty("is_anonymous_voting_enabled", false);
        AppRunner.server().override("contests/members-contest", members);
        View root = ContestRun.open("belsatro://contest/members-contest").getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Photo contest entry 2"));
        int before = ContestRun.votes().size();
        Taps.tap(ContestRun.all(card(root, "Photo contest entry 2"), R.id.belsatro_vote_button_root).get(0));
        // The vote tap must lead to a screen holding the studio sign-up fragment instead of
        // sending a vote.
        ContentRun.content(AppRunner.nextScreen(5_000), com.belsatro.studio.profile.StudioSignUpFragment.class);
        assertEquals(before, ContestRun.votes().size());
    }

    @Test
    public void pastTheFreeVoteTheConfirmedVoteOpensTheShopAndTheRenewalCountdown() throws Exception {
        // In the renew contest the tap first asks for confirmation, and no record is sent until
        // Yes.
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/renew-contest");
        View root = screen.getWindow().getDecorView();
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Renew entry 1"), 10_000);
        View button = ContestRun.all(card(root, "Renew entry 1"), R.id.belsatro_vote_button_root).get(0);
        AppRunner.waitUntil(() -> button.isShown(), 5_000);
        int before = ContestRun.votes().size();
        Taps.tap(button);
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("Vote for this one?"), 5_000);
        assertEquals(before, ContestRun.votes().size());

        Taps.tap(root, "Yes");
        // the last free vote is used and paid votes remain: the vote shop opens
        android.app.Activity shop = AppRunner.nextScreen(5_000);
        // The shop screen is identified by its intent extra, not by what it shows.
        assertEquals("vote-shop", shop.getIntent().getStringExtra("intent_belsatro_key"));
        AppRunner.waitUntil(() -> ContestRun.votes().size() > before, 5_000);
        // The confirmed vote is recorded for renew-contest-p1, the key of Renew entry 1.
        assertEquals("renew-contest-p1", ContestRun.votes().get(before).get("participant_key").getAsString());
        // After the vote the renewal countdown circle is expected on the card of Renew entry 2.
        View circle = ContestRun.all(card(root, "Renew entry 2"), R.id.belsatro_vote_button_layout_renewal_circle).get(0);
        AppRunner.waitUntil(circle::isShown, 5_000);
    }

    @Test
    public void aRealtimeChangeAfterTheContestIsLeftFetchesNothing() throws Exception {
        // A copy under its own key, so closing and changing it leaves the photo contest alone.
        JsonObject left = AppRunner.data("contests/photo-contest");
        left.addProperty("key", "left-contest");
        AppRunner.server().override("contests/left-contest", left);
        View root = ContestRun.open("belsatro://contest/left-contest").getWindow().getDecorView();
        Taps.await(root, t -> t.contains("Photo contest entry 2"));
        ContestRun.close();
        int before = AppRunner.server().calls().size();
        // An ISO-8601 time 60 seconds ahead, cut to whole seconds, so the written updated_firebase
        // is later than the time the screen loaded.
        String updated = java.time.Instant.now().plusSeconds(60).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        // Writes to the Firebase Realtime Database at the URL in the app's string resource, at the
        // contest's path.
        com.google.firebase.database.FirebaseDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication().getString(com.belsatro.studio.android.R.string.firebase_database_url))
                .getReference("contests/left-contest").setValue(java.util.Map.of("updated_firebase", updated));
        AppRunner.idle(2000);
        List<String> after = AppRunner.server().calls();
        // Only calls made after before are checked, and none of them may request the left
        // contest's path.
        assertTrue(after.toString(), after.subList(before, after.size()).stream().noneMatch(c -> c.contains("/contests/left-contest")));
    }

    @Test
    public void aFinishedContestOpensOnItsResults() throws Exception {
        BelsatroScreenActivity screen = ContestRun.open("belsatro://contest/finished-contest");
        View root = screen.getWindow().getDecorView();
        // A finished contest opens straight on results, with rank-prefixed titles, their counts
        // and the ended notice.
        AppRunner.waitUntil(() -> AppRunner.texts(root).contains("1: Finished entry 1"), 10_000);
        List<String> texts = AppRunner.texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("1: Finished entry 1", "8", "2: Finished entry 2", "5", "The contest has ended")));
        // No participant title views means the voting grid is not shown at all.
        assertTrue(ContestRun.all(root, R.id.participant_skin_default_title).isEmpty());
    }
}

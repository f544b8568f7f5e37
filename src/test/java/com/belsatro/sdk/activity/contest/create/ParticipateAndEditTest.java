/*
 * Tests the participate flow: an image is uploaded and picked through the contest's add-image
 * button, the server's participant list is polled until it holds the image, then the participant's
 * title is changed through the edit screen and the upload screen's Done, and the participation is
 * finally removed by an event. Server state is read over HTTP through serverParticipants, not from
 * the app's views. Each step waits for the next screen through AppRunner.nextScreen, so the steps
 * must run in this order. The public fragment lookup is also used by DefaultContestTest.
 */
package com.belsatro.sdk.activity.contest.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.BelsatroDefaultContestFragment;
import com.belsatro.sdk.activity.content.image.upload.SelectImageJobsTest;
import com.belsatro.sdk.activity.contest.ContestRun;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** An image added to a `participate` contest, and the participant's title edited (kept by the server). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the upload screen draws its crop view
public class ParticipateAndEditTest {
    /**
     * The contest link each test opens.
     */
    private static final String CONTEST = "belsatro://contest/participate-contest";

    /** The participants the server lists for the contest, as its JSON text. */
    private static String serverParticipants() {
        // Returns raw JSON text, which the tests either search as a string or parse.
        return AppRunner.http("GET", "/api/contests/participate-contest/participants", null);
    }

    /** The fragment of that type in the screen, also among child fragments. */
    public static <T> T fragment(Activity screen, Class<T> type) {
        // Starts from the activity's top-level fragments and uses the deque as a queue.
        ArrayDeque<Fragment> all = new ArrayDeque<>(((FragmentActivity) screen).getSupportFragmentManager().getFragments());
        while (!all.isEmpty()) {
            Fragment f = all.poll();
            if (type.isInstance(f)) return type.cast(f);
            // Children are added at the back, so the search is breadth-first; the first match in
            // that order wins, and null comes back when nothing matches.
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The contest's add-image button, once the loaded contest shows it. */
    private static View addImage(Activity contest) {
        // Waits up to 8 seconds, calling findViewById on every poll because the view appears only
        // once the contest has loaded.
        AppRunner.waitUntil(() -> contest.findViewById(R.id.gig_content_header_add_image_layout) != null
                && contest.findViewById(R.id.gig_content_header_add_image_layout).isShown(), 8000);
        return contest.findViewById(R.id.gig_content_header_add_image_layout);
    }

    /** Uploads an image of that title and picks it through the contest's add-image button; returns the image's key. */
    private static String participate(BelsatroScreenActivity contest, String title) throws Exception {
        // The image is uploaded first so the select screen can list it; its key is what the test
        // later finds on the server.
        String image = SelectImageJobsTest.upload(title);
        Taps.tap(addImage(contest));
        Activity select = AppRunner.nextScreen(5000);
        // Waits for the select screen's fragment, its adapter and the uploaded image to all be
        // present before tapping it.
        AppRunner.waitUntil(() -> SelectImageJobsTest.fragment(select) != null && SelectImageJobsTest.fragment(select).adapter != null
                && SelectImageJobsTest.shows(SelectImageJobsTest.fragment(select), image), 5000);
        SelectImageJobsTest.tap(select, image);
        return image;
    }

    private static EditContestParticipantFragment openEdit(String participantKey, String shownTitle) {
        // Opens the edit screen by internal URL; waiting until the title input shows shownTitle
        // proves the participant's data has loaded.
        OnBelsatroContentClick.internalUrl("belsatro://edit_contest_participant/" + participantKey).openContent();
        Activity screen = AppRunner.nextScreen(5000);
        AppRunner.waitUntil(() -> fragment(screen, EditContestParticipantFragment.class) != null
                && shownTitle.equals(fragment(screen, EditContestParticipantFragment.class).titleInput.getText().toString()), 5000);
        return fragment(screen, EditContestParticipantFragment.class);
    }

    @Test
    public void anAddedImageIsSentAsAParticipantWhoseEditedTitleIsKept() throws Exception {
        BelsatroScreenActivity contest = ContestRun.open(CONTEST);
        String sunset = participate(contest, "Sunset");

        AppRunner.waitUntil(() -> serverParticipants().contains(sunset), 5000);
        List<String> sent = new ArrayList<>();
        // Counts the participants whose image_key equals the uploaded key; exactly one shows that
        // a single pick made a single participant.
        for (JsonElement p : JsonParser.parseString(serverParticipants()).getAsJsonObject().getAsJsonArray("participants")) {
            if (sunset.equals(p.getAsJsonObject().getAsJsonObject("image").get("image_key").getAsString())) sent.add(p.getAsJsonObject().get("key").getAsString());
        }
        assertEquals("one participant with my image: " + sent, 1, sent.size());
        String participant = sent.get(0);

        BelsatroDefaultContestFragment grid = fragment(contest, BelsatroDefaultContestFragment.class);
        AppRunner.waitUntil(() -> {
            // Scrolls to the last item on every poll so a newly added participant is bound and its
            // title becomes visible.
            grid.participantRecycler.scrollToPosition(grid.participantAdapter.getItemCount() - 1);
            return AppRunner.texts(contest.getWindow().getDecorView()).contains("Sunset");
        }, 5000);
        ContestRun.close();

        openEdit(participant, "Sunset").titleInput.setText("Sunset over the bay");
        AppRunner.controller.pause().stop().destroy();
        // the edit goes on to the upload screen of the participant, whose Done sends it
        Activity upload = AppRunner.nextScreen(5000);
        Taps.await(upload.getWindow().getDecorView(), t -> t.contains("Sunset over the bay"));
        Taps.tap(upload.getWindow().getDecorView(), "Done");
        // The server must list the new title after Done, and reopening the edit screen must show
        // it as loaded.
        AppRunner.waitUntil(() -> serverParticipants().contains("Sunset over the bay"), 5000);
        openEdit(participant, "Sunset over the bay");

        // the program's delete of my participation (its event on the contest screen): the server lists it no more
        BelsatroScreenActivity again = ContestRun.open(CONTEST);
        // The grid fragment must exist before the event is dispatched.
        AppRunner.waitUntil(() -> fragment(again, BelsatroDefaultContestFragment.class) != null, 8000);
        // A pooled Message carries the code 13 and the participant key and goes through the event
        // service singleton; the server no longer listing the key is the proof that it was
        // handled.
        android.os.Message delete = android.os.Message.obtain();
        delete.what = 13;
        delete.obj = participant;
        com.belsatro.sdk.service.BelsatroEventService.getInstance().dispatchEvent(delete);
        AppRunner.waitUntil(() -> !serverParticipants().contains(participant), 5000);
        ContestRun.close();
    }

    @Test
    public void myParticipationShowsAmongMyImagesOnTheContest() throws Exception {
        BelsatroScreenActivity contest = ContestRun.open(CONTEST);
        participate(contest, "Harbour");
        BelsatroDefaultContestFragment grid = fragment(contest, BelsatroDefaultContestFragment.class);
        // Only the texts of the my-images list are searched, not the whole grid.
        AppRunner.waitUntil(() -> AppRunner.texts(grid.myImagesRecycler).contains("Harbour"), 5000);
        ContestRun.close();
    }

    @Test
    public void aParticipationTheServerRefusesEndsInAnErrorToast() throws Exception {
        // Opening the contest and waiting for the add-image button is used only to know that the
        // contest has loaded.
        addImage(ContestRun.open(CONTEST)); // the contest is loaded
        // Reports a pick of an image key that was never uploaded, so the server refuses the
        // participation.
        BelsatroSettings.image().onImagePicked(5001, "img-gone"); // as the select-image screen reports a pick
        String error = BelsatroSettings.getString(R.string.belsatro_generic_error);
        // The error text comes from the same string resource the app uses, compared with the
        // latest toast.
        AppRunner.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(serverParticipants().contains("img-gone"));
        ContestRun.close();
    }
}

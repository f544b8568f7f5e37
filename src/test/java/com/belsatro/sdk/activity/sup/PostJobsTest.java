/*
 * Covers posting from the feed. The first test changes the user's name on the server and reloads
 * the profile and feed until the post header row shows it. It then opens the composer with the
 * plus button, checks that a video link the server lacks is rejected and a known one accepted, and
 * publishes through the preview. The second test attaches an uploaded image through the image
 * selection screen, waits until the preview draws it, publishes, and reads the stored post back
 * with the app's article reader. Both tests confirm the post by reading the news-post posts from
 * the server.
 */
package com.belsatro.sdk.activity.sup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.content.image.upload.SelectImageJobsTest;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    @Test
    public void myPostHeaderOnTheFeedOpensTheComposerWhosePreviewShowsMyProfileAndThePostIsKept() throws Exception {
        Activity feedScreen = AppRunner.start("belsatro://feed/news");
        BelsatroFeedFragment feed = ContentRun.content(feedScreen, BelsatroFeedFragment.class);
        AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("second") != null, 5000);
        // my profile changes on the server (a name and my posting place), and the app refreshes it
        AppRunner.http("POST", "/api/users/" + BelsatroSettings.user().getMyUserKey(), "{\"full_name\":\"Ada Poster\"}");
        // An update interval of 0 is passed so that load fetches the profile now.
        BelsatroSDK.getMyProfile().setUpdateInterval(0L).load();
        AppRunner.idle(500);
        // The feed is refreshed after the profile load has settled so its post header row binds
        // the new name.
        feed.refreshFeed();
        AppRunner.waitUntil(() -> feed.supPostHolder != null && "Ada Poster".contentEquals(feed.supPostHolder.profileName.getText()), 5000);

        // the post header row shows on top of the feed, and its button opens the composer
        Taps.await(feed.recyclerView, texts -> texts.contains("+") && texts.indexOf("+") < texts.indexOf("Top news today"));
        Taps.tap(feed.recyclerView, "+");
        Activity composer = AppRunner.nextScreen(5000);
        // The composer's fragment and its draft article are created asynchronously; both must
        // exist before the fields are used.
        AppRunner.waitUntil(() -> ContentRun.content(composer, BelsatroSUPFragment.class) != null && ContentRun.content(composer, BelsatroSUPFragment.class).supDraft.article != null, 5000);
        BelsatroSUPFragment sup = ContentRun.content(composer, BelsatroSUPFragment.class);

        EditText link = composer.findViewById(R.id.belsatro_sup_fragment_video_link_edit_text);
        link.setText("http://127.0.0.1:8765/api/videos/missing.mp4");
        // Idle instead of a wait, because a rejected link leaves link null and there is nothing to
        // wait for.
        AppRunner.idle(1500);
        assertNull(sup.supDraft.link); // the server knows no such video
        link.setText("http://127.0.0.1:8765/api/videos/demo.mp4");
        AppRunner.waitUntil(() -> sup.supDraft.link != null, 5000);

        sup.textEditor.setText("Hello all");
        // The first OK opens the preview; the second, once the preview is resumed, publishes and
        // closes the composer.
        sup.onOkClick();
        AppRunner.waitUntil(() -> sup.previewFragment != null && sup.previewFragment.isResumed(), 5000);
        sup.onOkClick();
        AppRunner.waitUntil(composer::isFinishing, 5000);
        String kept = AppRunner.http("GET", "/api/sups/news-post/posts", null);
        // The kept post must hold the new profile name with the text and the video link.
        assertTrue(kept, kept.contains("News Ada Poster: Hello all") && kept.contains("demo.mp4"));
    }

    /** The image views under {@code view} that draw a picture bigger than a pixel. */
    private static int drawnImages(android.view.View view) {
        if (view instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
            // Counts an ImageView only when it holds a BitmapDrawable and is laid out larger than
            // 1 by 1, so views with any other drawable or no real size count 0.
            return d instanceof android.graphics.drawable.BitmapDrawable && view.getWidth() > 1 && view.getHeight() > 1 ? 1 : 0;
        }
        int n = 0;
        if (view instanceof android.view.ViewGroup) {
            // Sums the count over the children recursively; an ImageView is counted on its own and
            // its subtree is not searched.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) n += drawnImages(((android.view.ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aChosenImageShowsInThePreviewAndInThePostReadBack() throws Exception {
        BelsatroFeedFragment feed = ContentRun.content(AppRunner.start("belsatro://feed/news"), BelsatroFeedFragment.class);
        BelsatroSDK.getMyProfile().setUpdateInterval(0L).load();
        AppRunner.idle(500);
        feed.refreshFeed();
        Taps.await(feed.recyclerView, texts -> texts.contains("+"));
        Taps.tap(feed.recyclerView, "+");
        Activity composer = AppRunner.nextScreen(5000);
        AppRunner.waitUntil(() -> ContentRun.content(composer, BelsatroSUPFragment.class).imageAdapter != null, 5000);
        BelsatroSUPFragment sup = ContentRun.content(composer, BelsatroSUPFragment.class);
        // upload returns the key of an image named Beach, used both to find it in the selection
        // list and to compare with the post at the end.
        String beach = SelectImageJobsTest.upload("Beach");
        Taps.tap(composer.findViewById(R.id.belsatro_sup_fragment_add_image_button));
        Activity select = AppRunner.nextScreen(5000);
        // The selection fragment loads its adapter asynchronously, and the beach image must be
        // shown before it can be tapped.
        AppRunner.waitUntil(() -> SelectImageJobsTest.fragment(select).adapter != null && SelectImageJobsTest.shows(SelectImageJobsTest.fragment(select), beach), 5000);
        SelectImageJobsTest.tap(select, beach);
        Taps.tap(select.getWindow().getDecorView(), "Done");
        // One real item in the composer's image adapter means the choice came back from the
        // selection screen.
        AppRunner.waitUntil(() -> sup.imageAdapter.getRealItemCount() == 1, 5000);

        Taps.tap(composer.getWindow().getDecorView(), "Preview");
        AppRunner.waitUntil(() -> sup.previewFragment != null && sup.previewFragment.isResumed()
                && drawnImages(sup.previewFragment.articleView) == 1, 10_000);
        Taps.tap(composer.getWindow().getDecorView(), "Publish");
        AppRunner.waitUntil(composer::isFinishing, 5000);
        // the post as the server keeps it, read back as the app reads an article
        JsonArray posts = JsonParser.parseString(AppRunner.http("GET", "/api/sups/news-post/posts", null)).getAsJsonObject().getAsJsonArray("posts");
        // The last post in the list is the one just published.
        BelsatroArticleData read = BelsatroArticleData.read(posts.get(posts.size() - 1).getAsJsonObject().getAsJsonObject("article"));
        // Index 1 of the thumbnail list holds the chosen image in its first field.
        assertEquals(beach, read.getThumbnail().get(1).getFields().get(0).getImage().getImageKey());
    }
}

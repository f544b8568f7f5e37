/*
 * Checks the video players. An inline view given video data shows the thumbnail and plays in place
 * on tap, a full-screen-only player opens the full screen video screen instead, and a video link
 * given to the launcher plays its url. Playing is judged from the web view's last loaded URL,
 * which must be a javascript call to play() while the player's video url is the demo mp4 on the
 * local content server.
 */
package com.belsatro.sdk.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import com.belsatro.sdk.activity.content.ContentRun;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import video.VideoFragment;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    static final String MP4 = "http://127.0.0.1:8765/api/videos/demo.mp4";

    static VideoFragment video(Activity screen) {
        return ContentRun.content(screen, VideoFragment.class);
    }

    /** The page the player's web view loaded last. */
    static String loaded(BelsatroVideoEmbedView player) {
        WebView web = player.webEmbedView.getWebView();
        // A player whose web view is not made yet counts as having loaded nothing.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /** The player loaded its video and started it (its play script ran last). */
    static boolean playing(BelsatroVideoEmbedView player) {
        // All three must hold: the last page is a script, it calls play(), and the player holds
        // the demo url.
        return loaded(player) != null && loaded(player).startsWith("javascript:") && loaded(player).contains("play()")
                && MP4.equals(player.video.getUrl());
    }

    @Test
    public void theEmbeddedPlayerShowsTheVideosThumbnailAndPlaysItsUrl() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/news");
        BelsatroVideoView view = new BelsatroVideoView(screen); // as an article's video field shows it
        ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
        // Video data parsed with the app's own Gson parser; img-gold is the image the thumbnail
        // loads.
        view.setVideoData(com.belsatro.sdk.db.realm.BelsatroRealm.getGsonParser().fromJson(
                "{\"url\":\"" + MP4 + "\",\"image\":{\"key\":\"img-gold\",\"image_key\":\"img-gold\",\"ratio\":1.0}}", BelsatroVideoData.class));
        // The view made an embed player for this data, so the cast holds.
        BelsatroVideoEmbedView player = (BelsatroVideoEmbedView) view.player;
        AppRunner.waitUntil(() -> player.thumbnailImage.getDrawable() != null, 5000); // the video's image
        assertTrue(!playing(player));

        Taps.tap(player.thumbnailLayout); // plays in place
        AppRunner.waitUntil(() -> playing(player), 5000);
        // The thumbnail is hidden once the video plays in place.
        AppRunner.waitUntil(() -> player.thumbnailLayout.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void theThumbnailOfAFullScreenOnlyVideoOpensTheFullScreenPlayer() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/news");
        BelsatroVideoEmbedView inline = new BelsatroVideoEmbedView(screen);
        // With full screen only, a tap on the thumbnail opens a new screen instead of playing
        // here.
        inline.setFullScreenOnly(true);
        BelsatroVideoData data = new BelsatroVideoData();
        data.setUrl(MP4);
        inline.setVideo(data);
        assertEquals(View.VISIBLE, inline.thumbnailLayout.getVisibility());
        inline.thumbnailLayout.performClick();
        assertTrue(!playing(inline)); // not played in place

        Activity full = AppRunner.nextScreen(5000);
        AppRunner.waitUntil(() -> video(full) != null && video(full).videoView.player != null, 5000);
        BelsatroVideoEmbedView player = (BelsatroVideoEmbedView) video(full).videoView.player;
        // The player on the new screen is in full screen mode and starts the video without a tap.
        assertTrue(player.inFullScreen);
        AppRunner.waitUntil(() -> playing(player), 5000);
    }

    @Test
    public void aVideoLinkGivenToTheLauncherPlaysItsUrl() throws Exception {
        // The url parameter is encoded so its colons and slashes stay inside one query value.
        Activity screen = AppRunner.start("belsatro://video/demo?url=" + android.net.Uri.encode(MP4));
        AppRunner.waitUntil(() -> video(screen) != null && video(screen).videoView.player != null && playing((BelsatroVideoEmbedView) video(screen).videoView.player), 5000);
    }
}

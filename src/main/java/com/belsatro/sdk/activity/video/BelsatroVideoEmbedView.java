/*
 * Hosts a web-based video player behind a thumbnail overlay. setVideo resets the web view, stores
 * the video, refreshes click and full-screen state, and picks a thumbnail. The thumbnail is the
 * video's own image, a YouTube still derived from the URL, or a frame pulled from an MP4 off the
 * UI thread; if none applies, the source is loaded right away. Tapping the thumbnail or calling
 * play fades the overlay out and loads the embed HTML, or a YouTube/Vimeo player URL built from
 * the link, into the web view. The fullScreenOnly and inFullScreen flags decide whether touches
 * reach the player, go to a content-click listener, or whether the web view is hidden behind
 * forced JS full screen.
 */
package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import java.util.List;
import java.util.Set;

public class BelsatroVideoEmbedView extends FrameLayout implements VideoPlayer {

    private static final String TAG = "C-VideoEmbedView";
    /**
     * Injected after every page load (see initView) to hide the YouTube player's context menu.
     */
    private static final String CSS = ".ytp-contextmenu {visibility: hidden;}";

    public BelsatroWebEmbedView webEmbedView;
    public BelsatroVideoData video;

    public View thumbnailLayout;
    public ImageView thumbnailImage;

    /**
     * fullScreenOnly and inFullScreen should be changed through their setters, which call
     * updateClickAndFullScreenState; writing the fields directly leaves the click listener and web
     * view visibility stale.
     */
    public boolean fullScreenOnly = false;
    public boolean inFullScreen = false;
    /**
     * Read only when loadVideoSource builds a YouTube embed URL, where it becomes fs=1 or fs=0, so
     * changing it affects only the next source load.
     */
    public boolean youtubeFullScreenEnabled = true;

    /**
     * Guards hideThumbnail so the fade and source load run once per setVideo; setVideo sets it
     * back to true.
     */
    public boolean thumbnailVisible = true;

    public BelsatroVideoEmbedView(Context context) {
        super(context);
        initView();
    }

    public BelsatroVideoEmbedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void setStyle(BelsatroStyle style) {
        webEmbedView.applyStyle(style);
        webEmbedView.setWebViewToMaxSize();
    }

    @Override
    public final void detach(ViewGroup parent) {
        parent.removeView(this);
    }

    @Override
    public final void attach(ViewGroup parent) {
        // Fills the parent, so the player takes the full size of whatever container it is attached
        // to.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    @Override
    public void setThumbnail(BelsatroImageData thumbnail) {
        if (thumbnail != null) {
            ImageChooser imageChooser = thumbnail.getImageChooser();
            loadThumbnail(imageChooser);
        } else {
            loadThumbnail(null);
        }
    }

    public final boolean loadVideoThumbnail(String videoUrl) {
        if (CTextUtils.isEmpty(videoUrl)) return false;

        Uri uri = Uri.parse(videoUrl);
        if (uri == null) return false;

        String host = uri.getAuthority();
        boolean success = false;
        String id = null;
        if (!BelsatroUtil.link().isMP4(videoUrl)) {
            if (!TextUtils.isEmpty(host)) {
                if (host.matches("(.+[.])?youtube[.].+")) {
                    Set<String> queryParams = uri.getQueryParameterNames();
                    if (queryParams.contains("v")) {
                        // if youtube.com or youtube.com.fi etc.
                        // If video url query parameter has "v" in it
                        id = uri.getQueryParameter("v");
                    } else if (videoUrl.contains("shorts")) {
                        // If the url is for the youtube shorts
                        List<String> paths = uri.getPathSegments();
                        int shortsIndex = paths.indexOf("shorts") + 1;
                        if (shortsIndex < paths.size()) {
                            id = paths.get(shortsIndex);
                        } else {
                            id = uri.getLastPathSegment();
                        }
                    }
                    success = !TextUtils.isEmpty(id);
                } else if (host.matches("(.+[.])?youtu[.]be+")) {
                    id = uri.getLastPathSegment();
                    success = !TextUtils.isEmpty(id);
                }
            }

            if (success) {
                String url = StringConcat.concat("https://img.youtube.com/vi/", id, "/hqdefault.jpg");
                QLog.d(TAG, "Youtube video thumbnail url: %s", url);
                ImageChooser imageChooser = ImageChooser.url(url);
                loadThumbnail(imageChooser);
            }
        } else {
            // The MP4 branch reports success at once because the frame arrives later on a worker
            // thread. extractVideoFrame substitutes a 1x1 bitmap on failure, and the result is
            // moved to the UI thread before it touches the ImageView.
            extractVideoFrameAsync(videoUrl, bitmap -> {
                BelsatroWorkService.runOnUiThread(() -> showThumbnailBitmap(bitmap));
            });
            success = true;
        }
        return success;
    }

    /**
     * A null chooser only sets a 1x1 custom poster on the web chrome client and leaves
     * thumbnailImage unchanged. Otherwise the image loads into thumbnailImage with a fade-in, and
     * the loaded bitmap is also handed to the chrome client as the poster via
     * BelsatroWorkService.execute.
     */
    public final void loadThumbnail(ImageChooser thumbnailChooser) {
        if (thumbnailChooser == null) {
            // 1x1 placeholder poster
            Bitmap bitmap = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            webEmbedView.getWebChromeClient().setCustomPoster(bitmap);
            return;
        }

        thumbnailChooser
                .setImageServiceListener((imageLoadBuilder, bitmap, resourceId) -> {
                    BelsatroWorkService.execute(() -> {
                        webEmbedView.getWebChromeClient().setCustomPoster(bitmap);
                    });
                })
                .setEnterAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in))
                .to(thumbnailImage);
    }

    public final void loadUrl(String url) {
        // Upgrades plain http links to https before loading; URLs already on https pass through
        // unchanged.
        if (url != null && url.startsWith("http")) url = url.replace("http://", "https://");
        this.webEmbedView.updateWithUrl(url);

        WebView webView = webEmbedView.getWebView();
        // The web view can be null before anything is loaded, so the black background is applied
        // only when it exists; setBackgroundResource runs last and is the value left in place.
        if (webView != null) {
            webView.setBackground(null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundResource(R.color.belsatro_black);
        }
    }

    /**
     * Chooses the source in order: embed HTML if present, else a player URL built from a
     * recognised YouTube, youtu.be or Vimeo link, else the raw URL. With neither embed nor URL,
     * the video is dropped and the web view reset.
     */
    public final void loadVideoSource() {
        if (video == null) return;

        String embed = video.getEmbed();
        String url = video.getUrl();
        String embedUrl = null;

        if (TextUtils.isEmpty(url)) url = video.getUrl();

        if (!CTextUtils.isEmpty(embed)) {
            this.webEmbedView.updateWithEmbed(embed);

            WebView webView = webEmbedView.getWebView();
            if (webView != null) {
                webView.setBackground(null);
                webView.setBackgroundColor(Color.BLACK);
                webView.setBackgroundResource(R.color.belsatro_black);
            }
        } else if (!CTextUtils.isEmpty(url)) {
            Uri videoUri = Uri.parse(url);
            if (videoUri != null) {
                String host = videoUri.getAuthority();
                if (!TextUtils.isEmpty(host)) {
                    if (host.matches("(.+[.])?youtube[.].+")) {
                        String id = null;
                        Set<String> queryParams = videoUri.getQueryParameterNames();
                        if (queryParams.contains("v")) {
                            // if youtube.com or youtube.com.fi etc.
                            // If video url query parameter has "v" in it
                            id = videoUri.getQueryParameter("v");
                        } else if (url.contains("shorts")) {
                            // If the url is for the youtube shorts
                            List<String> paths = videoUri.getPathSegments();
                            int shortsIndex = paths.indexOf("shorts") + 1;
                            if (shortsIndex < paths.size()) {
                                id = paths.get(shortsIndex);
                            } else {
                                id = videoUri.getLastPathSegment();
                            }
                        }
                        if (!TextUtils.isEmpty(id)) {
                            webEmbedView.setBaseUrl("https://www.youtube.com");
                            embedUrl = String.format("https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&rel=0&fs=%d&autoplay=0&modestbranding=1", id, youtubeFullScreenEnabled ? 1 : 0);
                        }
                    } else if (host.matches("(.+[.])?youtu[.]be+")) {
                        List<String> paths = videoUri.getPathSegments();
                        String id = paths != null && !paths.isEmpty() ? paths.get(0) : null;
                        if (!TextUtils.isEmpty(id)) {
                            webEmbedView.setBaseUrl("https://www.youtube.com");
                            embedUrl = String.format("https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&rel=0&fs=%d&autoplay=0&modestbranding=1", id, youtubeFullScreenEnabled ? 1 : 0);
                        }
                    } else if (host.matches("(.+[.])?vimeo[.].+")) {
                        List<String> paths = videoUri.getPathSegments();
                        // Only single-segment paths are converted, e.g. vimeo.com/123 becomes
                        // player.vimeo.com/video/123; deeper paths such as channel links load the
                        // raw URL instead.
                        if (paths.size() == 1) {
                            embedUrl = String.format("https://player.vimeo.com/video/%s?title=0&byline=0&playsinline=1&responsive=0", paths.get(0));
                        }
                    }
                }
            }

            loadUrl(embedUrl != null ? embedUrl : url);
        } else {
            // Clearing video makes onThumbnailClick a no-op until setVideo supplies a new one.
            video = null;
            webEmbedView.reset();
        }
    }

    public final void hideThumbnail() {
        if (!thumbnailVisible) return;

        QLog.d(TAG, "hideThumbnail()");
        thumbnailVisible = false;
        long fadeDuration = 300L;
        // Fades over 300 ms and sets GONE only at the end, so the overlay stops taking clicks once
        // fully transparent; setVideo restores alpha and visibility.
        thumbnailLayout.animate()
                .setDuration(fadeDuration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0f)
                .withEndAction(() -> {
                    thumbnailLayout.setVisibility(View.GONE);
                });

        // The web player is loaded only here or in setVideo's no-thumbnail path, so content with a
        // thumbnail is not fetched until playback is requested.
        loadVideoSource();
    }

    public final void showThumbnailBitmap(Bitmap bitmap) {
        // A null bitmap here comes from getFrameAtTime returning null; only the poster is set, and
        // the thumbnail image stays as it was.
        if (bitmap == null) {
            // 1x1 placeholder poster
            Bitmap thumbnailBitmap = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            webEmbedView.getWebChromeClient().setCustomPoster(thumbnailBitmap);
        } else {
            thumbnailImage.startAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in));
            thumbnailImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Blocks on network I/O, so callers on the UI thread should use extractVideoFrameAsync. The
     * retriever is released in finally before the catch runs, and any exception, including a null
     * URL, yields a 1x1 bitmap instead of an error.
     */
    public final void extractVideoFrame(String videoUrl, BelsatroResultListener<Bitmap> bitmapListener) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                if (videoUrl.startsWith("http://")) {
                    videoUrl = videoUrl.replace("http://", "https://");
                }

                mediaMetadataRetriever.setDataSource(videoUrl);

                // Takes the sync frame closest to time 0, i.e. the first keyframe.
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                bitmapListener.onResult(bitmap);
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            // Fall back to a 1x1 placeholder frame
            Bitmap bitmap = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            bitmapListener.onResult(bitmap);
        }
    }

    public final void extractVideoFrameAsync(String videoSource, BelsatroResultListener<Bitmap> bitmapListener) {
        BelsatroWorkService.execute(() -> {
            extractVideoFrame(videoSource, bitmapListener);
        });
    }

    // Consume touches while the view only opens the full screen player
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Parsed as (!inFullScreen && fullScreenOnly) || super; when the left side holds, the
        // thumbnail and web view get no touches, and taps reach the listener set in
        // updateClickAndFullScreenState.
        return !inFullScreen && fullScreenOnly || super.onInterceptTouchEvent(event);
    }

    public final void updateClickAndFullScreenState() {
        // The listener is built from the current video, so it must run after video is assigned, as
        // setVideo does; with no video the view is made non-clickable.
        if (!inFullScreen && fullScreenOnly && video != null) {
            setOnClickListener(new OnBelsatroContentClick().setData(video).setIsPlaying(true));
            setFocusable(true);
            setClickable(true);
        } else {
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);
        }

        // When inFullScreen turns false, the web view is shown again and the forced JS full screen
        // is turned off.
        if (inFullScreen) {
            setForceJSFullscreen(true);
            View v = webEmbedView.getWebView();
            if (v != null) v.setVisibility(View.GONE);
        } else {
            setForceJSFullscreen(false);
            View v = webEmbedView.getWebView();
            if (v != null) v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
        updateClickAndFullScreenState();
    }

    @Override
    public void setInFullScreen(boolean inFullScreen) {
        this.inFullScreen = inFullScreen;
        updateClickAndFullScreenState();
    }

    public void setForceJSFullscreen(boolean enabled) {
        // Forcing JS full screen disables the chrome client's toggle and tells the web view client
        // to force full screen; disabling reverses both.
        this.webEmbedView.getWebChromeClient().setFullScreenToggleEnabled(!enabled);
        this.webEmbedView.getWebViewClient().setForceFullscreen(enabled);

        // When disabled, leave the fullscreen state via JS
        WebView webView = this.webEmbedView.getWebView();
        if (!enabled && webView != null)
            BelsatroUtil.web().evaluateJavascript(webView, "document.exitFullscreen();");
    }

    public void setYoutubeFullScreenEnabled(boolean enabled) {
        this.youtubeFullScreenEnabled = enabled;
    }

    @Override
    public void setVideo(BelsatroVideoData video) {
        // Resets the overlay that hideThumbnail faded to alpha 0 and GONE, so a reused view shows
        // the new thumbnail.
        BelsatroImageService.clearTag(thumbnailImage);
        thumbnailLayout.setAlpha(1);
        thumbnailLayout.setVisibility(View.VISIBLE);
        thumbnailVisible = true;

        // The web view is reset before the new video is stored, so the previous source stops even
        // if the new video is null.
        webEmbedView.reset();
        this.video = video;

        updateClickAndFullScreenState();

        if (this.video != null) {
            String url = this.video.getUrl();
            BelsatroImageData thumbnail = this.video.getImage();
            if (thumbnail != null) {
                setThumbnail(thumbnail);
            } else {
                // Without an image, a URL-derived thumbnail is tried. If none can be derived, a
                // 1x1 poster is set and the source is loaded immediately so the player itself is
                // visible.
                boolean success = loadVideoThumbnail(url);
                if (!success) {
                    setThumbnail(null);
                    loadVideoSource();
                }
            }
        } else {
            this.video = null;
            webEmbedView.reset();
        }
    }

    public final void initView() {
        // Inflated with attachToRoot true; the layout must contain the web embed view, thumbnail
        // layout and thumbnail image ids looked up below.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_embed_view, this, true);

        webEmbedView = findViewById(R.id.belsatro_video_embed_view_web_view);
        webEmbedView.setWebViewToMaxSize();
        // Links are opened in the browser, and the context-menu CSS is re-injected on each page
        // load.
        webEmbedView.getWebViewClient()
                .setOpenLinksInBrowser(true)
                .setOnPageLoaded(pageUrl -> webEmbedView.injectCSS(CSS));

        // Keeps the screen awake while this view is shown.
        setKeepScreenOn(true);

        thumbnailLayout = findViewById(R.id.belsatro_video_embed_thumbnail_layout);
        BelsatroUtil.view(thumbnailLayout)
                .setupRippleForeground(0, Color.BLACK);

        thumbnailImage = findViewById(R.id.belsatro_video_embed_thumbnail_image);

        thumbnailLayout.setOnClickListener(this::onThumbnailClick);

        BelsatroUtil.accessibility(this).disableAccessibility();
    }

    public final void onThumbnailClick(View view) {
        if (video == null) return;

        String url = video.getUrl();
        // Only an MP4 in fullScreenOnly mode opens separate video content with autoplay and
        // swipe-to-close; every other case plays inline.
        boolean isMP4 = fullScreenOnly && BelsatroUtil.link().isMP4(url);
        if (isMP4) {
            new OnBelsatroContentClick()
                    .setTarget("video")
                    .setVideoUrl(video.getUrl())
                    .setAutoPlay(true)
                    .setSwipeToClose(true)
                    .openContent();
        } else {
            play();
        }
    }

    @Override
    public final boolean isPlaying() {
        // Playback state comes from the web embed view, not from play/pause calls made here.
        return webEmbedView.isVideoPlaying();
    }

    @Override
    public final void pause() {
        QLog.d(TAG, "pause()");
        WebView webView = webEmbedView.getWebView();
        // Besides the JS pause, the client's autoplay flag that play sets is cleared.
        if (webView != null) BelsatroUtil.web().jsPauseVideo(webView);
        webEmbedView.getWebViewClient().setAutoPlay(false);
    }

    @Override
    public final void play() {
        // Hiding the thumbnail starts the source load, so the JS play call may reach a page still
        // loading; the autoplay flag set afterwards is also passed to the web view client.
        if (thumbnailVisible) hideThumbnail();

        QLog.d(TAG, "play()");
        WebView webView = webEmbedView.getWebView();
        if (webView != null) BelsatroUtil.web().jsPlayVideo(webView);
        webEmbedView.getWebViewClient().setAutoPlay(true);
    }

    @Override
    public long getPosition() {
        // Not supported
        return 0L;
    }

    @Override
    public final void seekTo(long position) {
        // Not supported
    }
}

package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory.VideoAdConfig;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

/**
 * This view guides the playback between the video player and ad view.
 * A preroll ad, if any, is shown before the video.
 */
public class BelsatroVideoView extends MaterialCardView {

    // view that hosts the video player
    public FrameLayout frame;

    // video ad view
    public BelsatroAdView adView;

    // loader shown while the preroll ad loads
    public ProgressBar loadingSpinner;

    // error text view reference
    public TextView errorText;

    // final reference to the global style engine
    public final StyleUtilEngine styleEngine = BelsatroUtil.style();

    // updated video data
    public BelsatroVideoData videoData;

    // thumbnail image
    public BelsatroImageData thumbnail;

    // video player
    public VideoPlayer player;

    // ad config
    public VideoAdConfig adConfig;

    // settings flag
    public boolean playRequested = false;

    // settings flag
    public boolean fullScreen = false;

    // settings flag
    public boolean autoMeasureDisabled = false;

    // the video aspect ration
    public float aspectRatio = 16f / 9f;

    // final ad listener
    public final VideoAdListener adListener = this::onAdFinished;

    // player ready listener
    public BelsatroResultListener<Boolean> playerReadyListener;

    // setting flag
    public boolean youtubeFullScreenEnabled = true;

    // first constructor
    public BelsatroVideoView(Context context) {
        super(context);
        initViews();
    }

    // second constructor
    public BelsatroVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    // helper to set the video aspect ratio
    public static int[] measureForAspect(@NonNull View view, int widthSpec, float aRatio) {
        // Width mode not UNSPECIFIED keeps the measured width and derives height, e.g. 1600 at
        // 16/9 gives 900; otherwise height is kept, so 900 gives 1600. It reads measured sizes, so
        // a measure pass must run first. The int casts truncate.
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED) {
            h = (int) (w / aRatio);
        } else {
            w = (int) (h * aRatio);
        }
        return new int[]{w, h};
    }

    // set the correct xml resource
    public final void initViews() {
        // Inflates straight into this card, so the findViewById lookups below only work after this
        // call.
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_view, this, true);
        frame = findViewById(R.id.belsatro_video_view_frame);
        adView = findViewById(R.id.belsatro_video_view_ad_view);
        loadingSpinner = findViewById(R.id.belsatro_video_view_ad_loading_spinner);
        errorText = findViewById(R.id.belsatro_video_view_error_text);
        setKeepScreenOn(true);
        setFocusable(false);
        setClickable(false);
        setClipChildren(true);
        setCardBackgroundColor(Color.BLACK);
    }

    // called when ad finishes
    public final void onAdFinished() {
        // Clears the ad listener first so the finished ad sends no more callbacks to this view.
        adView.getVideoAdDisplayer().setVideoAdListener(null);
        loadingSpinner.setVisibility(GONE);
        frame.setVisibility(VISIBLE);
        adView.setVisibility(GONE);
        adView.update(null);

        // change states
        playRequested = true;

        // play video
        if (player != null) {
            // playRequested stays true, so a player created later by setVideoData starts playing
            // when there is no preroll.
            player.play();
        } else {
            playRequested = true;
        }
    }

    // On attached
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Lifecycle lifecycle = null;
        try {
            // findFragment throws IllegalStateException when the view is not inside a fragment.
            lifecycle = FragmentManager.findFragment(this).getLifecycle();
        } catch (IllegalStateException ignore) {
            // The view is not inside a fragment,
            // so we try to use Activity's lifecycle instead.
            Context context = getContext();
            if (context instanceof AppCompatActivity) {
                lifecycle = ((AppCompatActivity) context).getLifecycle();
            }
        }
        // With no fragment and no AppCompatActivity context, lifecycleObserver is never handed to
        // a lifecycle.
        if (lifecycle == null) return;
        lifecycle.removeObserver(lifecycleObserver);
        lifecycle.addObserver(lifecycleObserver);
    }

    // Correctly measure the view's size
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures first so getMeasuredWidth and getMeasuredHeight are valid for the ratio math
        // and measureForAspect below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // get measured specs
        float mw = View.MeasureSpec.getMode(widthMeasureSpec);
        // Modes are compared against 0, which is MeasureSpec.UNSPECIFIED.
        float mh = View.MeasureSpec.getMode(heightMeasureSpec);

        // make the view size according to the style
        int width = BelsatroUtil.view().dpToPx(styleEngine.getWidth());
        int height = BelsatroUtil.view().dpToPx(styleEngine.getHeight());
        double scale = styleEngine.getScale();

        // if we got both, use them as is
        if (width > 0 && height > 0) {
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
            return;
        }

        // make width and height with scale
        if (width <= 0 && height <= 0) {
            // With no style size, a positive scale becomes the ratio. Otherwise the previous
            // ratio, 16/9 at first, is kept across passes.
            if (scale > 0) {
                aspectRatio = (float) scale;
            }
        } else if (width > 0) {
            // Style width over the measured height, e.g. 320 px over 180 gives about 1.78.
            aspectRatio = (float) width / getMeasuredHeight();
        } else {
            aspectRatio = (float) getMeasuredWidth() / height;
        }

        // skip if auto measuring is disabled
        if (autoMeasureDisabled) {
            // The size from the first super.onMeasure is kept, but aspectRatio has still been
            // updated above.
            return;
        }

        // if we have dimensions, skip
        if (fullScreen && mw != 0f && mh != 0f) {
            // In full screen, when both modes are specified, the size given by the parent is kept.
            return;
        }

        // detect scale
        int[] result = measureForAspect(this, widthMeasureSpec, aspectRatio);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(result[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(result[1], MeasureSpec.EXACTLY)
        );
    }

    // Detaches the player when the lifecycle owner is destroyed.
    public final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Only detaches; the player reference is kept.
            if (player != null) {
                player.detach(frame);
            }
        }
    };

    /*
    | -----------------------------------------------------------------------------------
    | Setters
    | -----------------------------------------------------------------------------------
    */

    public void setAutoMeasureDisabled(boolean autoMeasureDisabled) {
        this.autoMeasureDisabled = autoMeasureDisabled;
    }

    public void setFullScreenContext(boolean fullScreen) {
        // Kept so a player created later gets it in setVideoData.
        this.fullScreen = fullScreen;
        if (player != null) {
            player.setInFullScreen(fullScreen);
        }
    }

    public void setLoading(boolean status) {
        loadingSpinner.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    public void setPlayerReadyListener(BelsatroResultListener<Boolean> listener) {
        playerReadyListener = listener;
    }

    public void setStyle(BelsatroStyle style) {
        // The engine keeps the style for measuring and for players created later.
        styleEngine.setStyle(style);

        // update current player if any
        if (player != null) {
            player.setStyle(style);
        }
    }

    public void setThumbnail(BelsatroImageData thumbnail) {
        // Kept for players created later.
        this.thumbnail = thumbnail;
        if (player != null) {
            player.setThumbnail(thumbnail);
        }
    }

    /**
     * Setting video data will create a correct player instance for the video to play.
     * If video data url does not change, new video source is not set.
     * If a player already exists, it is reused.
     */
    public void setVideoData(BelsatroVideoData video) {
        // The same non-null url returns before anything is applied, including thumbnail and style.
        // A null current url always goes on.
        if (videoData != null && video != null) {
            String currentUrl = videoData.getUrl();
            String newUrl = video.getUrl();
            if (currentUrl != null && currentUrl.equals(newUrl)) {
                return;
            }
        }
        boolean firstTimeOrChanged = false;
        // A new player is made only when none exists or the old or new data is null. A changed url
        // with an existing player reuses it and skips the seek and ad handling below.
        if (player == null || videoData == null || video == null) {

            // remove old
            if (player != null) {
                player.detach(frame);
            }
            // Cleared after detach so no leftover views remain before the new player attaches.
            frame.removeAllViews();

            // create new
            firstTimeOrChanged = true;
            BelsatroVideoPlayerFactory videoPlayerFactory = BelsatroSettings.factory().getBelsatroVideoPlayerFactory();
            player = videoPlayerFactory != null ? videoPlayerFactory.createVideoPlayer(getContext(), video) : null;

            // if still null, and if embed code or valid url exists, we use our own
            if (player == null && video != null) {
                String url = video.getUrl();
                if (!TextUtils.isEmpty(video.getEmbed()) || BelsatroUtil.link().isValidUrl(url)) {
                    player = new BelsatroVideoEmbedView(getContext());
                }
            }

            // apply some settings
            if (player instanceof BelsatroVideoEmbedView) {
                BelsatroVideoEmbedView playerView = (BelsatroVideoEmbedView) player;
                playerView.setYoutubeFullScreenEnabled(youtubeFullScreenEnabled);
            }

            // attach
            if (player != null) {
                player.attach(frame);
            }
        }
        videoData = video;
        if (player != null) {
            // set data
            errorText.setVisibility(GONE);

            // basic data.
            player.setInFullScreen(fullScreen);

            // if the current thumbnail is not set, we try to check for this video data image.
            BelsatroImageData image = thumbnail;
            if (videoData != null && thumbnail == null) {
                // The data image is used for this video only; the thumbnail field stays unset.
                image = videoData.getImage();
            }
            player.setThumbnail(image);
            player.setStyle(styleEngine.getStyle());
            player.setVideo(videoData);

            // check if ad config should be played
            if (firstTimeOrChanged) {

                // seek to zero
                player.seekTo(0);

                // detect what kind of ad config to use.
                BelsatroAdFactory adFactory = BelsatroSettings.factory().getAdFactory();
                // A factory config is preferred. The fallback copies the video's ad slots and is
                // never full-screen only.
                if (adFactory != null && videoData != null) {
                    adConfig = adFactory.createVideoAdConfig(videoData);
                } else {
                    adConfig = new VideoAdConfig()
                            .setFullScreenOnly(false);
                    if (videoData != null) {
                        adConfig.setPreroll(videoData.getAdPreroll())
                                .setMidroll(videoData.getAdMidroll())
                                .setPostroll(videoData.getAdPostroll())
                                .setPause(videoData.getAdPause());
                    }
                }

                // check full screen only
                boolean fullScreenOnly = false;
                // full_screen_only is checked only when custom data exists. The ad config flag
                // wins; otherwise only "true" or "false", in any case, count. A missing key gives
                // an empty string and leaves false.
                if (videoData != null) {

                    // from ad config or custom data
                    JSONObject customData = videoData.getCustomData();
                    if (customData != null) {
                        if (adConfig != null && adConfig.isFullScreenOnly()) {
                            fullScreenOnly = true;
                        } else {
                            String fullScreenOnlyString = customData.optString("full_screen_only");
                            if ("true".equalsIgnoreCase(fullScreenOnlyString)) {
                                fullScreenOnly = true;
                            } else if ("false".equalsIgnoreCase(fullScreenOnlyString)) {
                                fullScreenOnly = false;
                            }
                        }
                    }
                }

                // apply full screen only -setting
                player.setFullScreenOnly(fullScreenOnly);

                // check if ad config should be used
                AdData preAd = adConfig != null ? adConfig.getPreroll() : null;

                // if is fullscreen only but not currently full screen, skip
                if (preAd != null && fullScreenOnly && !fullScreen) {
                    // A full-screen-only preroll outside full screen returns without showing the
                    // ad or changing playback.
                    return;
                }

                // if we have pre-ad
                if (preAd != null) {

                    // start listening to ad
                    adView.getVideoAdDisplayer().setVideoAdListener(adListener);

                    // set loading visible
                    loadingSpinner.setVisibility(View.VISIBLE);

                    // pause play first
                    playRequested = false;
                    if (player != null) {
                        player.pause();
                    } else {
                        playRequested = false;
                    }
                    // INVISIBLE keeps the frame's layout space while the ad covers it.
                    frame.setVisibility(INVISIBLE);
                    adView.setVisibility(View.VISIBLE);
                    adView.update(preAd);

                } else {
                    // should we play?
                    if (playRequested) {
                        // The player cannot be null here.
                        if (!player.isPlaying()) {
                            player.play();
                        }
                    } else {
                        if (player.isPlaying()) {
                            player.pause();
                        }
                    }
                }
            }
        }
    }

    public void setYoutubeFullScreenEnabled(boolean youtubeFullScreenEnabled) {
        // Applied only when setVideoData creates a BelsatroVideoEmbedView. An existing player is
        // not updated.
        this.youtubeFullScreenEnabled = youtubeFullScreenEnabled;
    }
}

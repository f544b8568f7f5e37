/*
 * Handles the page-to-app callbacks of a WebChromeClient for an embed view that it holds weakly.
 * Permission, geolocation and file-chooser requests go to the hosting BelsatroScreenActivity.
 * HTML5 fullscreen video is shown either on the activity's overlay or inside a layout maintainee
 * view. onShowCustomView saves scroll, layout size, window flags and orientation and registers a
 * back listener; onHideCustomView undoes those steps and then asks the page for its orientation
 * angle. onJsReceiveOrientation uses that angle to either leave fullscreen or resume fullscreen
 * playback. When the context is not a BelsatroScreenActivity, requests are not forwarded and a
 * custom view is hidden at once.
 */
package com.belsatro.sdk.util.view.web.client;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * <p>
 * WebChromeClient must handle following:
 * - Console messages
 * - File loading pick requests
 * - Permissions
 * - Full screen playback and poster image
 * </p>
 */
public class BelsatroWebChromeClient extends WebChromeClient {

    private static final String TAG = "BelsatroWebChromeClient";

    /**
     * Weak so the client does not keep the embed view, and through it the activity, alive; each
     * use checks that it was not collected.
     */
    private final WeakReference<BelsatroWebEmbedView> weakWebEmbedView;

    /**
     * Starts as a 1x1 bitmap rather than the WebView default poster; setCustomPoster(null) returns
     * it to that.
     */
    private Bitmap customPoster = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
    /**
     * Non-null only while a custom view is shown; a back press and onHideCustomView both clear it
     * after notifying WebView.
     */
    private CustomViewCallback customViewCallback;

    /**
     * When toggling is off, this view hosts the custom view. When toggling is on, its layout size
     * is pinned while the overlay is shown.
     */
    private WeakReference<View> weakLayoutMaintainee;
    /**
     * Configuration orientation recorded at each hide; onJsReceiveOrientation compares the page's
     * angle with it.
     */
    private int nativeOrientationOnFullscreenExit = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Layout param values saved before pinning, which may be MATCH_PARENT or WRAP_CONTENT rather
     * than pixels.
     */
    private int maintaineeWidthBeforeCustomView, maintaineeHeightBeforeCustomView;
    /**
     * Scroll offsets of the custom view at show time; they are applied to the embed view after
     * hide.
     */
    private int scrollX, scrollY;
    private int windowFlags;
    private boolean fullScreenToggleEnabled = true;

    /**
     * Back closes the custom view by telling WebView it was hidden and consumes the press; with no
     * custom view shown it lets the press pass on.
     */
    private final OnBackListener onBackListener = new OnBackListener() {
        @Override
        public boolean onBackPressed() {
            if(customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                return true;
            }
            return false;
        }

        @Override
        public boolean onUpClick() {
            return BackPressHandler.handleBackPress(this);
        }
    };

    /**
     * Requested orientation before the last fullscreen entry; null until the first entry, so exit
     * leaves orientation alone before then.
     */
    @Nullable
    private Integer originalOrientation = null;

    public BelsatroWebChromeClient(@NonNull BelsatroWebEmbedView webEmbedView) {
        this.weakWebEmbedView = new WeakReference<>(webEmbedView);
    }

    @Nullable
    private Context getContext() {
        BelsatroWebEmbedView webEmbedView = weakWebEmbedView.get();
        if(webEmbedView != null) {
            return webEmbedView.getContext();
        }
        return null;
    }

    @Nullable
    private View getLayoutMaintainee() {
        if(weakLayoutMaintainee != null) {
            return weakLayoutMaintainee.get();
        }
        return null;
    }

    /*
    JS instructions
     */

    /**
     * Java makes some adjustments for the JS enter full screen event
     */
    private void onJSEnterFullscreen() {
        // Window changes apply only when the host is a BelsatroScreenActivity.
        Context context = this.getContext();
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // Save current state to be restored on exit
            windowFlags = activity.getWindow().getAttributes().flags;
            originalOrientation = activity.getRequestedOrientation();
            // SENSOR lets the activity rotate with the device while fullscreen.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Java makes some adjustments for the JS exit full screen event
     */
    private void onJSExitFullscreen() {
        Context context = this.getContext();
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // The FULLSCREEN mask makes only that bit return to its saved value, leaving other
            // flags untouched; if entry never ran, windowFlags is 0 and the bit is cleared.
            activity.getWindow().setFlags(windowFlags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(originalOrientation != null) {
                activity.setRequestedOrientation(originalOrientation);
            }
        }
    }

    /*
    HELPERS
     */

    private void restoreLayoutParams() {
        View layoutMaintainee = getLayoutMaintainee();
        if(layoutMaintainee != null) {
            ViewGroup.LayoutParams layoutParams = layoutMaintainee.getLayoutParams();
            // Writes back the values saved by saveAndSwitchLayoutParams; without a prior save both
            // fields are 0.
            layoutParams.width = maintaineeWidthBeforeCustomView;
            layoutParams.height = maintaineeHeightBeforeCustomView;
            layoutMaintainee.setLayoutParams(layoutParams);
        }
    }

    private void saveAndSwitchLayoutParams() {
        View layoutMaintainee = getLayoutMaintainee();
        if(layoutMaintainee != null) {
            ViewGroup.LayoutParams layoutParams = layoutMaintainee.getLayoutParams();
            maintaineeWidthBeforeCustomView = layoutParams.width;
            maintaineeHeightBeforeCustomView = layoutParams.height;
            // Pins the maintainee to its current measured size in pixels, so its layout does not
            // change while the custom view is shown.
            layoutParams.width = layoutMaintainee.getWidth();
            layoutParams.height = layoutMaintainee.getHeight();
            layoutMaintainee.setLayoutParams(layoutParams);
        }
    }

    /*
    OVERRIDE METHODS
     */



    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A missing or recycled custom poster falls back to the platform default instead of
        // handing WebView a recycled bitmap.
        if(customPoster == null || customPoster.isRecycled()) {
            return super.getDefaultVideoPoster();
        }
        return customPoster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        QLog.d(TAG, "onGeolocationPermissionsShowPrompt: %s", origin);
        Context context = this.getContext();
        // The callback is answered only through a BelsatroScreenActivity.
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // The activity must answer the callback; for any other context it is never answered
            // here.
            activity.handleWebGpsPermission(origin, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        Context context = this.getContext();
        // With toggling off, only the back listener is removed; the custom view stays in the
        // maintainee and WebView is not notified here.
        if(!fullScreenToggleEnabled) {
            if(context instanceof BelsatroScreenActivity) {
                BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
                activity.removeOnBackListener(onBackListener);
            }
        }
        else {
            if(context instanceof BelsatroScreenActivity) {
                BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
                activity.removeOnBackListener(onBackListener);
                // Finds the overlay view by the id that onShowCustomView gave it.
                View view = activity.findViewById(R.id.belsatro_web_embed_view_fullscreen_view);
                if(view != null) {
                    activity.removeOverlay(view);
                }
                onJSExitFullscreen();
            }
            // Notifies WebView and drops the callback, so a later back press is not consumed.
            if(customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            restoreLayoutParams();
        }
        BelsatroWebEmbedView webEmbedView = weakWebEmbedView.get();
        if (webEmbedView != null) {
            // Records the orientation at exit before asking the page for its angle, since
            // onJsReceiveOrientation compares the two.
            nativeOrientationOnFullscreenExit = webEmbedView.getContext().getResources().getConfiguration().orientation;
            if (webEmbedView.getWebView() != null) {
                BelsatroUtil.web().jsPollOrientationAngle(webEmbedView.getWebView());
            }
        }

        // Queued on the UI thread instead of run inline, so the scroll restore runs after work
        // already queued there; it uses the embed view fetched above, which may be null.
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            if (webEmbedView != null) {
                webEmbedView.scrollTo(scrollX, scrollY);
            }
        }, 0L);
    }

    /**
     * Given the device's orientation angle (0, 90, 180 or 270),
     * proceed with the original rotation and get things going.
     *
     * @param orientationAngle the degrees at which the device is rotated
     */
    public void onJsReceiveOrientation(int orientationAngle) {
        BelsatroWebEmbedView webEmbedView = weakWebEmbedView.get();
        if (webEmbedView == null) return;

        // Example: 90 gives 0%180=0 and 270 gives 180%180=0, so landscape; 0 and 180 each give 90,
        // so portrait.
        boolean isOrientationAngleLandscape = Math.abs(orientationAngle - 90) % 180 == 0;

        boolean isCurrentOrientationLandscape = nativeOrientationOnFullscreenExit
                == Configuration.ORIENTATION_LANDSCAPE;
        // True when the page angle and the recorded orientation agree, both landscape or both
        // portrait.
        boolean shouldChangeOrientation = (isOrientationAngleLandscape && isCurrentOrientationLandscape)
                || (!isOrientationAngleLandscape && !isCurrentOrientationLandscape);

        if (shouldChangeOrientation) {
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                // An agreeing orientation only ends the view when toggling is off, by pressing
                // back on an activity that is still alive; with toggling on nothing happens.
                if(!fullScreenToggleEnabled) {
                    Context context = webEmbedView.getContext();
                    if(context instanceof BelsatroScreenActivity) {
                        BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
                        if(!activity.isFinishing() && !activity.isDestroyed()) {
                            activity.onBackPressed();
                        }
                    }
                }
            }, 0L);
        } else {
            // When they disagree, the page is told to put its video back into fullscreen and play
            // it.
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                WebView webView = webEmbedView.getWebView();
                if (webView != null) {
                    BelsatroUtil.web().jsSetVideoToFullScreen(webView);
                    BelsatroUtil.web().jsPlayVideo(webView);
                }
            }, 0L);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        QLog.d(TAG, "onPermissionRequest: %s", Arrays.toString(request.getResources()));
        Context context = this.getContext();
        // Only a BelsatroScreenActivity decides the request. It gets the current page url, which
        // may be null.
        if(context instanceof BelsatroScreenActivity) {
            String url = null;
            BelsatroWebEmbedView webEmbedView = weakWebEmbedView.get();
            if(webEmbedView != null) {
                WebView webView = webEmbedView.getWebView();
                if(webView != null) {
                    url = webView.getUrl();
                }
            }
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            activity.handleWebPermissionRequest(url, request);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Stored first so the back listener and onHideCustomView can notify WebView later.
        customViewCallback = callback;
        scrollX = view.getScrollX();
        scrollY = view.getScrollY();
        Context context = this.getContext();
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // Removed before adding so a repeated show does not register the listener twice.
            activity.removeOnBackListener(onBackListener);
            activity.addOnBackListener(onBackListener);

            view.setKeepScreenOn(true);
            view.setBackgroundColor(Color.BLACK);
            view.setId(R.id.belsatro_web_embed_view_fullscreen_view);
            // Fills its new parent in either mode.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if(fullScreenToggleEnabled) {
                // Pins the layout and saves window state before the view goes on the overlay, so
                // the saved values are the ones from before fullscreen.
                saveAndSwitchLayoutParams();
                onJSEnterFullscreen();
                activity.addOverlay(view);
            }
            else {
                // A missing maintainee, or one that is not a ViewGroup, leaves the custom view
                // unattached.
                View layoutMaintainee = getLayoutMaintainee();
                if(layoutMaintainee instanceof ViewGroup) {
                    ((ViewGroup) layoutMaintainee).addView(view);
                    layoutMaintainee.setVisibility(View.VISIBLE);
                }
            }
            view.bringToFront();
        }
        else {
            // Without a BelsatroScreenActivity the custom view is dismissed at once.
            callback.onCustomViewHidden();
            customViewCallback = null;
        }
    }



    /*
    File loading / picking
     */

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        QLog.d(TAG, "onShowFileChooser");
        Context context = this.getContext();
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // The activity's result is returned; false tells WebView the request was not handled.
            return activity.handleWebFileChooser(webView.getUrl(), valueCallback, fileChooserParams);
        }
        return false;
    }

    /*
    SETTERS
     */

    public BelsatroWebChromeClient setCustomPoster(Bitmap bitmap) {
        // null puts back the 1x1 default poster.
        if(bitmap != null) {
            this.customPoster = bitmap;
        }
        else {
            this.customPoster = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
        }
        return this;
    }

    @NonNull
    public BelsatroWebChromeClient setFullScreenToggleEnabled(boolean fullScreenToggleEnabled) {
        this.fullScreenToggleEnabled = fullScreenToggleEnabled;
        // Turning toggling off hides the maintainee until a custom view is shown in it; turning it
        // on does not change visibility.
        if(!fullScreenToggleEnabled) {
            View layoutMaintainee = getLayoutMaintainee();
            if(layoutMaintainee != null) {
                layoutMaintainee.setVisibility(View.INVISIBLE);
            }
        }
        return this;
    }

    @NonNull
    public BelsatroWebChromeClient setLayoutMaintainee(View view) {
        // Either this call or setFullScreenToggleEnabled hides the maintainee when toggling is
        // off, so their order does not matter; null drops the maintainee.
        if(view != null) {
            if(!fullScreenToggleEnabled) {
                view.setVisibility(View.INVISIBLE);
            }
            this.weakLayoutMaintainee = new WeakReference<>(view);
        }
        else {
            this.weakLayoutMaintainee = null;
        }
        return this;
    }
}

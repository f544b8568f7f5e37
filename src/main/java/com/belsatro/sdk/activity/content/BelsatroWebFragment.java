/*
 * Shows a web page or an embed block inside an embed view, with an optional bar of back, forward,
 * refresh and open-in-browser buttons and an animated horizontal progress bar. onLayoutCreated
 * binds the views and installs the fragment's own view client and chrome client. updateContent
 * then reads the URL, the embed markup and the JSON controls from the argument bundle and loads
 * the page. The view client re-tints the navigation buttons on every page start and finish and
 * logs an analytics open event per started URL, while the chrome client feeds load progress into
 * updateProgress. Back presses and message 52 walk the WebView history before falling back to the
 * host.
 */
package com.belsatro.sdk.activity.content;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebControls;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;
import com.belsatro.sdk.util.view.web.client.BelsatroWebChromeClient;
import com.belsatro.sdk.util.view.web.client.BelsatroWebViewClient;
import com.google.gson.Gson;

public class BelsatroWebFragment extends BelsatroContentFragment implements OnBackListener {

    public final String TAG = "BelsatroWebFragment";
    /**
     * Progress value reported for a finished load; reaching it schedules the bar to hide.
     */
    private static final int MAX_PROGRESS = 100;

    private WebView webView;
    protected BelsatroWebEmbedView webEmbedView;
    private ProgressBar progressBar;
    private ViewGroup controlsBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private Button openInBrowserButton;
    /**
     * Kept so that a new progress update can cancel an animation still running from the previous
     * one.
     */
    private ObjectAnimator progressBarAnimator;

    @Override
    public int getLayout() {
        return R.layout.belsatro_web_fragment;
    }

    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        progressBar = findViewById(R.id.web_fragment_horizontal_progress_bar);

        webEmbedView = findViewById(R.id.web_fragment_web_embed_view);
        // The embed view's own spinner is turned off because load progress is shown on progressBar
        // through updateProgress.
        webEmbedView.disableLoadingSpinner(true);
        // webView may be null, so each later use of it in this class checks for null first.
        webView = webEmbedView.getWebView();

        controlsBar = findViewById(R.id.web_fragment_controls_bar);
        backButton = findViewById(R.id.web_fragment_back_button);
        forwardButton = findViewById(R.id.web_fragment_forward_button);
        refreshButton = findViewById(R.id.web_fragment_refresh_button);
        openInBrowserButton = findViewById(R.id.web_fragment_open_in_browser_button);
        webEmbedView.setWebViewToMaxSize();
        webEmbedView.setScrollingEnabled(true);

        backButton.setOnClickListener(v -> goBack());
        forwardButton.setOnClickListener(v -> goForward());
        refreshButton.setOnClickListener(v -> refreshPage());
        // The URL is read at click time, so the page the user has navigated to is opened, not the
        // first one loaded.
        openInBrowserButton.setOnClickListener(v -> {
            if (webView != null) openInBrowser(webView.getUrl());
        });

        if (webView != null) {
            // getWebViewClient and getWebChromeClient are public, so a subclass can supply its own
            // clients here.
            webView.setWebViewClient(getWebViewClient());
            webView.setWebChromeClient(getWebChromeClient());
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
        // Starts lifecycle-bound analytics once per created view.
        openAnalytics();
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle args) {
        String url = args.getString("intent_url");
        // For example, an internal link whose query holds url=X loads X.
        if (TextUtils.isEmpty(url)) { // Check if there is a query param named "url" in the internal url.
            String internalUrl = args.getString("intent_internal_url");
            if (!TextUtils.isEmpty(internalUrl)) {
                Uri internalUri = Uri.parse(internalUrl);
                url = internalUri.getQueryParameter("url");
            }
        }
        String embed = args.getString("intent_web_embed");
        String controls = args.getString("intent_web_controls");
        // Controls are applied before the page loads; a null controls string leaves the bar as
        // laid out.
        setControl(controls);
        // If url is still empty, the embed string is loaded instead, even when it is null as well.
        openWeb(url, embed);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The loaded page is replaced by a blank one before the WebView is destroyed.
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onUpClick() {
        // The toolbar up arrow closes the whole activity rather than stepping back through web
        // history.
        closeActivity();
        return true; // Consume the event
    }

    @Override
    public boolean onBackPressed() {
        // When not on top, false leaves the press to the host; otherwise the press is consumed
        // only when a history step back exists.
        if (!isFragmentOnTop) return false;

        return goBack();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Message 52 asks the fragment to reset its navigation.
        if (isFragmentOnTop && msg.what == 52) {
            i("Web fragment navigation selected reset");
            // With history, the loop returns to the first entry; with no history, the no-argument
            // updateContent runs instead.
            if (webView != null && webView.canGoBack()) {
                while (webView.canGoBack()) {
                    // Reset the history back to initial state.
                    webView.goBack();
                }
            } else {
                updateContent();
            }
            return true; // Mark this message handled.
        }
        // Any other message, and message 52 while not on top, goes to the parent handler.
        return super.handleMessage(msg);
    }

    private boolean goBack() {
        d("Trying to go back!");
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // Button tints are refreshed at once here and again when the client reports the page
            // start and finish.
            checkNavigationState();
            return true;
        }
        return false;
    }

    private void goForward() {
        d("Trying to go forward!");
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            checkNavigationState();
        }
    }

    private void refreshPage() {
        d("Refreshing page!");
        if (webView != null) {
            webView.reload();
        }
    }

    private void openInBrowser(String url) {
        BelsatroUtil.web().openInBrowser(url);
    }

    /**
     * Enabled buttons are tinted black and made clickable, disabled ones light grey and not
     * clickable, and a null webView disables both; the buttons must already be bound, so this
     * cannot run before onLayoutCreated.
     */
    public void checkNavigationState() {
        if (webView != null && webView.canGoBack()) {
            backButton.setColorFilter(Color.BLACK);
            backButton.setClickable(true);
        } else {
            backButton.setClickable(false);
            backButton.setColorFilter(Color.LTGRAY);
        }

        if (webView != null && webView.canGoForward()) {
            forwardButton.setColorFilter(Color.BLACK);
            forwardButton.setClickable(true);
        } else {
            forwardButton.setClickable(false);
            forwardButton.setColorFilter(Color.LTGRAY);
        }
    }

    /**
     * A non-empty URL always takes precedence over the embed markup.
     */
    public void openWeb(final String submittedUrl, final String submittedEmbed) {
        if (!TextUtils.isEmpty(submittedUrl)) {
            d("openWeb: %s", submittedUrl);
            webEmbedView.updateWithUrl(submittedUrl);
        } else {
            d("openWeb embed: %s", submittedEmbed);
            webEmbedView.updateWithEmbed(submittedEmbed);
        }
    }

    public void reloadPage() {
        d("reload web view");
        if (webView != null) webView.reload();
    }

    /**
     * Hook for subclasses; each WebViewFragmentClient constructor reads it once and passes it to
     * setUriHandler.
     */
    public BelsatroWebViewClient.BelsatroUriHandler getUriHandler() {
        return null;
    }

    public WebViewClient getWebViewClient() {
        return new WebViewFragmentClient();
    }

    /**
     * Keeps links inside this WebView, with no forced fullscreen or autoplay, and ties page events
     * to the fragment's buttons and analytics.
     */
    public class WebViewFragmentClient extends BelsatroWebViewClient {

        public WebViewFragmentClient() {
            setOpenLinksInBrowser(false);
            setUriHandler(BelsatroWebFragment.this.getUriHandler());
            setForceFullscreen(false);
            setAutoPlay(false);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            i("onPageFinished: %s", url);
            // webHostError comes from the base client; it is logged and reset to 0 so that a later
            // load does not report the same error again.
            if (webHostError != 0) {
                w("Error onPageFinished url[%s] errorCode[%s]", url, webHostError);
                webHostError = 0;
            }
            checkNavigationState();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            d("onPageStarted: %s", url);
            // One analytics open event is logged per started page load, on top of the lifecycle
            // events from openAnalytics.
            log(url);
            checkNavigationState();
        }
    }

    public WebChromeClient getWebChromeClient() {
        return new BelsatroWebChromeClient(webEmbedView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                d("progress [%s]: %d", view.getUrl(), newProgress);
                updateProgress(newProgress);
            }
        };
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Animates from the bar's current value up to newProgress over 300 ms, and a value not above
     * the current one starts no animation; for example, current 40 and new 70 animates from 40 to
     * 70, and 100 also hides the bar and resets it to 0 after 300 ms.
     */
    public void updateProgress(int newProgress) {
        progressBar.setVisibility(View.VISIBLE);

        if (progressBarAnimator != null) progressBarAnimator.cancel();
        int currentProgress = progressBar.getProgress();
        if (currentProgress < newProgress) {
            progressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", currentProgress, newProgress);
            progressBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBarAnimator.setDuration(300);
            progressBarAnimator.start(); // This animated progress change.
        }

        if (newProgress == MAX_PROGRESS) {
            // Removing any pending hide first keeps repeated reports of 100 from stacking several
            // delayed hides.
            progressBar.removeCallbacks(hideProgressBar);
            progressBar.postDelayed(hideProgressBar, 300);
        }
    }

    /**
     * Resetting to 0 lets the next load animate upward from the start.
     */
    private final Runnable hideProgressBar = () -> {
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    };

    /**
     * A null controls object counts as not all deactivated, but updateControlsBar checks for null
     * separately and hides the bar.
     */
    private boolean isAllControlsAreDeactivated(@Nullable BelsatroWebControls controls) {
        if (controls == null) {
            return false;
        }
        return !controls.isRefresh() && !controls.isBack() && !controls.isForward() && !controls.isOpenInBrowser();
    }

    /**
     * The bar is shown only when at least one of the four controls is enabled, and then each
     * button is shown or hidden on its own; null or all-false controls hide the whole bar.
     */
    public void updateControlsBar(@Nullable BelsatroWebControls controls) {
        if (controls != null && !isAllControlsAreDeactivated(controls)) {
            controlsBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(controls.isRefresh() ? View.VISIBLE : View.GONE);
            backButton.setVisibility(controls.isBack() ? View.VISIBLE : View.GONE);
            forwardButton.setVisibility(controls.isForward() ? View.VISIBLE : View.GONE);
            openInBrowserButton.setVisibility(controls.isOpenInBrowser() ? View.VISIBLE : View.GONE);
        } else {
            controlsBar.setVisibility(View.GONE);
        }
    }

    private void setControl(String controlsData) {
        if (controlsData != null) {
            // Parse the controls data with the Realm gson parser.
            Gson belsatroRealmGson = BelsatroRealm.getGsonParserBuilder().excludeFieldsWithoutExposeAnnotation().create();
            try {
                BelsatroWebControls controls = belsatroRealmGson.fromJson(controlsData, BelsatroWebControls.class);
                updateControlsBar(controls);
            } catch (Exception e) {
                QLog.w(e, TAG, "Unable to parse Web Controls Data: %s", controlsData);
            }
        }
    }

    /**
     * Registers one event that reports open and close against this fragment's lifecycle, separate
     * from the per-URL open events sent by log.
     */
    private void openAnalytics() {
        // Observe Web open and close.
        BelsatroAnalytic.event("web")
                .setAction("open", "close")
                .startObservingLifecycle(this);
    }

    private void log(String url) {
        // Web open.
        BelsatroAnalytic.event("web")
                .setAction("open")
                .addData("url", url)
                .log();
    }
}

/*
 * Hosts a WebView inside a lifecycle-aware frame layout and loads either an HTML embed snippet or
 * a URL into it. The public update methods first check a cache of what is already loaded, then let
 * a helper analyse the embed or URL before loading it with loadDataWithBaseURL or loadUrl. After
 * each page finishes, injected JavaScript reports video play and pause events and content height
 * back through the bridge registered under JAVASCRIPT_INTERFACE; those callbacks log analytics and
 * resize the WebView's layout params on the UI thread. A scroll-change listener pauses videos when
 * the view's center leaves window bounds that are captured once at init. On destroy the view
 * resets to about:blank and destroys the WebView, and most methods then return early because
 * webView is null.
 */
package com.belsatro.sdk.util.view.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.web.client.BelsatroWebChromeClient;
import com.belsatro.sdk.util.view.web.client.BelsatroWebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for WebView. Used on showing web content or embeds.
 * This view can analyse any embedded content to find video, without
 * specified json properties.
 */
public class BelsatroWebEmbedView extends BelsatroLifecycleFrameLayout {

    /**
     * Name under which this view is exposed to page JavaScript; every injected script calls
     * BelsatroWebEmbedView.onVideoAnalyticEvent or resizeWithHeight through it, so renaming it
     * means changing those script strings too.
     */
    public static final String JAVASCRIPT_INTERFACE = "BelsatroWebEmbedView";
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";
    private static final String TAG = "BelsatroWebEmbedView";
    /**
     * Injected after every page load. A MutationObserver on body waits until a video element
     * exists, then play and pause listeners are attached to each video present at that moment,
     * reporting playing state, current time and duration to onVideoAnalyticEvent. Videos added
     * after that first match are not hooked.
     */
    private static final String WEB_VIDEO_ANALYTIC_JS = "function waitForElm(selector) {\n" +
            "\treturn new Promise(resolve => {\n" +
            "\t\tif (document.querySelector(selector)) {\n" +
            "\t\t\treturn resolve(document.querySelector(selector));\n" +
            "\t\t}\n" +
            "\t\tconst observer = new MutationObserver(mutations => {\n" +
            "\t\t\tif (document.querySelector(selector)) {\n" +
            "\t\t\t\tresolve(document.querySelector(selector));\n" +
            "\t\t\t\tobserver.disconnect();\n" +
            "\t\t\t}\n" +
            "\t\t});\n" +
            "\t\tobserver.observe(document.body, {\n" +
            "\t\t\tchildList: true,\n" +
            "\t\t\tsubtree: true\n" +
            "\t\t});\n" +
            "\t});\n" +
            "}\n" +
            "waitForElm('video').then((elm) => {\n" +
            "\tvar videos = document.getElementsByTagName('video');\n" +
            "\tfor (var i = 0; i < videos.length; i++) {\n" +
            "\t\tvar videoElement = videos[i];\n" +
            "\t\tvideoElement.addEventListener('play', function() {\n" +
            "            BelsatroWebEmbedView.onVideoAnalyticEvent(true, videoElement.currentTime, videoElement.duration);\n" +
            "\t\t});\n" +
            "\t\tvideoElement.addEventListener('pause', function() {\n" +
            "            BelsatroWebEmbedView.onVideoAnalyticEvent(false, videoElement.currentTime, videoElement.duration);\n" +
            "\t\t});\n" +
            "\t}\n" +
            "});\n";

    /**
     * Consulted by updateWithEmbed and updateWithUrl: when its setLoaded call returns false, the
     * load is skipped and the spinner hidden. It is cleared in reset.
     */
    protected final WebViewCache cache = new WebViewCache();
    protected ProgressBar loadingSpinner;
    protected BelsatroWebView webView;
    private BelsatroWebViewClient webViewClient;
    private BelsatroWebChromeClient webChromeClient;
    /**
     * While false, the touch listener swallows ACTION_MOVE so the page cannot be dragged; taps and
     * other actions still reach the WebView.
     */
    private boolean scrollingEnabled = false;
    private boolean disableLoadingSpinner = false;
    /**
     * Screen bounds used by onLocationCheck; they are read once in init and are not refreshed on
     * rotation.
     */
    private int windowHeight = 0;
    private int windowWidth = 0;
    /**
     * Must analyse an embed or URL before its results are read; the load methods read the override
     * URI, base URL and link handling, and onVideoAnalyticEvent reads the URI, platform and id.
     */
    private final WebEmbedHelper embedHelper = new WebEmbedHelper();
    private int windowTop = 0;
    @Nullable
    private String baseUrl = null;
    private boolean isVideoPlaying = false;
    /**
     * Reused buffer: getLocationOnScreen fills it with the top-left corner, then onLocationCheck
     * overwrites it with the center point.
     */
    private final int[] location = new int[2];
    /**
     * Previous visibility, kept so that a pause is sent only on the transition from visible to
     * hidden.
     */
    private boolean isVisible = false;
    
    // Pauses videos when the center of this view leaves the visible window area.
    private final ViewTreeObserver.OnScrollChangedListener onLocationCheck = () -> {
        // Once the WebView is destroyed or detached, the listener unregisters itself so later
        // scroll callbacks stop.
        if (webView == null || webView.getParent() == null) {
            removeScrollObserver();
            return;
        }
        getLocationOnScreen(location);
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        // Example: a 1080x600 view whose top-left is at (0, 1800) has its center at (540, 2100);
        // with windowHeight 1920 that center counts as off-window.
        int x = location[0] + w / 2;
        int y = location[1] + h / 2;
        location[0] = x;
        location[1] = y;
        boolean wasVisible = isVisible;
        // Visible means the center lies within 0..windowWidth horizontally and
        // windowTop..windowHeight vertically, so the area above the toolbar bottom counts as
        // hidden.
        isVisible = (x >= 0 && x <= windowWidth && y >= windowTop && y <= windowHeight);
        if (isVisible != wasVisible) {
            // Only the change to hidden pauses playback; becoming visible again does not resume
            // it.
            if (webView != null && !isVisible) {
                BelsatroUtil.web().jsPauseVideo(webView);
            }
        }
    };
    
    /**
     * Each constructor funnels into init, which inflates the layout and configures the WebView and
     * its clients.
     */
    public BelsatroWebEmbedView(Context context) {
        super(context);
        init();
    }

    public BelsatroWebEmbedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroWebEmbedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A non-positive width becomes MATCH_PARENT and a non-positive height WRAP_CONTENT. The params
     * are changed in place, with no setLayoutParams or requestLayout call here, and nothing
     * happens when the WebView has no layout params yet.
     */
    private void applySize(int width, int height) {
        if (webView != null) {
            QLog.d(TAG, "applySize[%s, %s]", width, height);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams != null) {
                if (width > 0) {
                    layoutParams.width = width;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (height > 0) {
                    layoutParams.height = height;
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }
    }

    /**
     * The cclear query value is an interval, and the URL with its whole query stripped is the
     * preferences key for the last clear time. An interval below 1 clears the cache on every call;
     * otherwise the cache is cleared only when shouldUpdate reports the interval elapsed since the
     * stored time. Example: a URL whose query is cclear=0 clears the cache each time it is loaded.
     */
    private void checkCacheReset(String url) {
        if (!CTextUtils.isEmpty(url) && webView != null) {
            Uri uri = Uri.parse(url);
            if (uri != null && uri.isHierarchical()) {
                String intervalValue = uri.getQueryParameter("cclear");
                if (!CTextUtils.isEmpty(intervalValue)) {
                    long interval = Long.parseLong(intervalValue);
                    // Because the entire query is dropped, URLs differing only in query parameters
                    // share one stored timestamp.
                    String clearUrl = uri.buildUpon()
                            .clearQuery()
                            .build()
                            .toString();
                    QLog.d(TAG, "WebView clear interval: %s clearedUri: %s", BelsatroUtil.time()
                            .logTime(interval), clearUrl);
                    if (interval < 1) {
                        QLog.i(TAG, "webView.clearCache()");
                        webView.clearCache(true);
                        BelsatroSettings.preferences().storeLong(clearUrl, BelsatroUtil.time().getMsNow());
                    } else {
                        long lastCleared = BelsatroSettings.preferences().loadLong(clearUrl, 0);
                        // The timestamp is stored before clearing, so the next check measures from
                        // this moment.
                        if (BelsatroUtil.time().shouldUpdate(TAG, lastCleared, interval)) {
                            QLog.i(TAG, "webView.clearCache()");
                            BelsatroSettings.preferences()
                                    .storeLong(clearUrl, BelsatroUtil.time().getMsNow());
                            webView.clearCache(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the page to report every video's current state once: a video that is not paused reports
     * as playing (start), others as end, each with its current position and duration.
     */
    private void checkVideoEndAnalytics() {
        if (webView == null) {
            return;
        }
        BelsatroUtil.web()
                .evaluateJavascript(webView, "function getVideoEndAnalytics() {\n" +
                        "\tvar videos = document.getElementsByTagName('video');\n" +
                        "\tfor (var i = 0; i < videos.length; i++) {\n" +
                        "\t\tvar videoElement = videos[i];\n" +
                        "BelsatroWebEmbedView.onVideoAnalyticEvent(!videoElement.paused, videoElement.currentTime, videoElement.duration);\n" +
                        "\t}\n" +
                        "};\n" +
                        "getVideoEndAnalytics();\n");
    }

    /**
     * Persists cookies to storage; called after every page finish and in onStop.
     */
    private void flushCookies() {
        CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        if (cookieManager == null) {
            return;
        }
        cookieManager.flush();
    }

    /**
     * Sends baseUrl as the Referer header; internalLoadUrl uses this only when baseUrl is
     * non-empty.
     */
    @NonNull
    private Map<String, String> getCustomHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", baseUrl);
        return headers;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility"})
    private void init() {
        setLogTag("C-WebEmbedView");
        // In the layout editor, inflation and WebView setup are skipped, so webView stays null.
        if (isInEditMode()) {
            return;
        }
        
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_web_embed_view, this, true);
        webView = findViewById(R.id.belsatro_web_embed_view_web_view);
        // Returning here skips all later setup, so the clients, bridge and settings are never
        // installed.
        if (webView == null) {
            return;
        }

        WebSettings settings = webView.getSettings();
        // Append the configured suffix to the user agent
        String customUserAgent = BelsatroSettings.getString(R.string.belsatro_custom_web_user_agent_append);
        if (!CTextUtils.isEmpty(customUserAgent)) {
            // Example: a default user agent X with configured suffix Y becomes "X Y".
            String ua = settings.getUserAgentString();
            ua = ua + " " + customUserAgent;
            settings.setUserAgentString(ua);
        }

        loadingSpinner = findViewById(R.id.belsatro_web_embed_view_loading_spinner);

        // Returning true for ACTION_MOVE consumes it without forwarding, which blocks scrolling;
        // every other event goes to the WebView's own onTouchEvent.
        webView.setOnTouchListener((v, event) -> {
            if (!scrollingEnabled) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
            }
            return webView.onTouchEvent(event);
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // After every load: hides the spinner, starts the height observer only for a real page
        // whose height is dynamic, injects the video script and flushes cookies. about:blank is
        // what reset loads, so the blank page gets no height observer.
        webViewClient = new BelsatroWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showLoadingSpinner(false);
                if (!"about:blank".equalsIgnoreCase(url)) {
                    if (canGrowVerticallyDynamic()) {
                        attachHeightResizeListener();
                    }
                }
                videoAnalyticsJS();
                flushCookies();
            }
        };
        // On leaving a fullscreen custom view the height observer is injected again so content
        // height is re-measured.
        webChromeClient = new BelsatroWebChromeClient(this) {

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                attachHeightResizeListener();
            }

            @Override
            public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }
        }.setLayoutMaintainee(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // JavaScript is required for the bridge callbacks and for every injected script.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File access stays on, but pages loaded from file URLs may not read other files or other
        // origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setMinimumFontSize(6);
        // Media playback needs a user gesture, so embedded videos do not start on their own.
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The whole view is registered as the bridge; only its @JavascriptInterface methods
        // (notifyJsOrientation, onVideoAnalyticEvent, resizeWithHeight, resizeWithWidth) are
        // callable from page scripts.
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
        // Transparent background, so the color set through applyStyle or the container shows
        // through.
        webView.setBackgroundColor(0);
        settings.setGeolocationEnabled(true);
        // The files directory path arrives through a callback and becomes the geolocation database
        // path.
        BelsatroUtil.file().getContextFilesDirPath(settings::setGeolocationDatabasePath);
        CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, BelsatroSettings.getBoolean(R.bool.belsatro_accept_3rd_party_cookies));
        }
        
        // Window bounds used by onLocationCheck are captured once. The toolbar bottom is read only
        // when hosted in BelsatroScreenActivity, otherwise it stays 0.
        windowHeight = BelsatroUtil.view().getWindowHeight(getContext());
        windowWidth = BelsatroUtil.view().getWindowWidth(getContext());
        Context context = getContext();
        if (context instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
            // getBottom is read during init; if the toolbar has not been laid out yet it returns
            // 0.
            windowTop = activity.getToolbar().getBottom();
        }
        
        // The destroy hook runs performOnDestroy.
        setOnDestroy(this::performOnDestroy);
    }

    /**
     * The helper may rewrite the embed. If it yields an override URI, that URL is loaded instead
     * of the HTML; otherwise the HTML is loaded with the helper's base URL as its origin. If both
     * are null nothing loads, and no page-finish callback hides the spinner.
     */
    private void internalLoadDataWithBaseURL(String embed) {
        if (webView != null) {
            embedHelper.analyzeEmbed(embed);
            embed = embedHelper.getEmbedCode();
            // Link handling is set before loading so it applies to the new page.
            webViewClient.setOpenLinksInBrowser(embedHelper.isLinksOpenedInBrowser());
            Uri uri = embedHelper.getUriOverride();
            if (uri != null) {
                QLog.d(TAG, "internalLoadData Uri: %s", uri);
                webView.loadUrl(uri.toString());
            } else if (embed != null) {
                String baseUrl = embedHelper.getBaseUrl();
                webView.loadDataWithBaseURL(baseUrl,
                        embed,
                        BelsatroWebEmbedView.MIME_TYPE,
                        BelsatroWebEmbedView.ENCODING,
                        null);
                QLog.d(TAG, "internalLoadData baseUrl[%s] embedCode: %s", baseUrl, embed);
            }
        }
    }

    /**
     * The loaded URL is chosen in order: the helper's override URI, then its analysed URI, then
     * the raw url. Because reset also calls this with about:blank, the scroll listener is
     * registered again right after reset removes it.
     */
    private void internalLoadUrl(String url) {
        if (webView != null) {
            embedHelper.analyzeUrl(url);
            webViewClient.setOpenLinksInBrowser(embedHelper.isLinksOpenedInBrowser());
            Uri uri = embedHelper.getUriOverride();
            if (uri == null) {
                uri = embedHelper.getUri();
            }
            if (uri != null) {
                url = uri.toString();
            }
            QLog.d(TAG, "internalLoad url: %s with baseUrl: %s", url, baseUrl);
            if (CTextUtils.isEmpty(baseUrl)) {
                webView.loadUrl(url);
            } else {
                // The Referer header is added only when baseUrl is non-empty.
                webView.loadUrl(url, getCustomHeaders());
            }
            ViewTreeObserver vto = getViewTreeObserver();
            if (vto != null) {
                vto.addOnScrollChangedListener(onLocationCheck);
            }
        }
    }

    /**
     * reset runs first so the page is blanked and the cache cleared before destroy; webView is
     * nulled so bridge callbacks and listeners arriving afterwards return early.
     */
    private void performOnDestroy() {
        reset();
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    private void removeScrollObserver() {
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.removeOnScrollChangedListener(onLocationCheck);
        }
    }

    private void videoAnalyticsJS() {
        if (webView != null) {
            BelsatroUtil.web()
                    .evaluateJavascript(webView, WEB_VIDEO_ANALYTIC_JS);
        }
    }

    /**
     * Applies width, height, padding, margins and background color of the given style.
     *
     * @param style to be applied.
     */
    public void applyStyle(@Nullable BelsatroStyle style) {
        
        // Defaults used when style is null: transparent background, zero size so applySize is
        // skipped, and null padding and margin passed to the view helper.
        int bgColor = 0;
        int width = 0;
        int height = 0;
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;
        
        if (style != null) {
            bgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), 0);
            width = style.getWidth();
            height = style.getHeight();
            padding = style.getPadding();
            margin = style.getMargin();
        }
        
        BelsatroUtil.view(webView)
                .applyPadding(padding)
                .applyMargin(margin)
                .setBackgroundColor(bgColor);
        
        // A 0x0 size leaves the layout params untouched; any non-zero dimension applies both, with
        // non-positive ones mapped by applySize to MATCH_PARENT or WRAP_CONTENT.
        if (width != 0 || height != 0) {
            applySize(width, height);
        }
    }

    /**
     * Injects a ResizeObserver on the first iframe, if any, and on body. On each change it sends
     * the iframe height, or the body height when there is no iframe or its height is 0, plus the
     * body's vertical margins and padding, to resizeWithHeight in CSS pixels. Example: height 300
     * with 8 px top and bottom margins and no padding sends 316. Each call adds another observer.
     */
    public void attachHeightResizeListener() {
        if (webView == null) {
            return;
        }
        BelsatroUtil.web()
                .evaluateJavascript(webView, "function onElementHeightChangeObserver() {\n" +
                        "    var iframe = document.querySelector('iframe');\n" +
                        "    var body = document.querySelector('body');\n" +
                        "    var resizeObserver = new ResizeObserver(() => {\n" +
                        "    \tvar height = iframe && iframe.offsetHeight || body.offsetHeight;\n" +
                        "\t    var marginTop = parseFloat(\n" +
                        "\t\t\twindow.getComputedStyle(body).getPropertyValue('margin-top')\n" +
                        "\t\t);\n" +
                        "\n" +
                        "\t\tvar marginBottom = parseFloat(\n" +
                        "        \twindow.getComputedStyle(body).getPropertyValue('margin-bottom')\n" +
                        "        );\n" +
                        "        var paddingTop = parseFloat(\n" +
                        "        \twindow.getComputedStyle(body).getPropertyValue('padding-top')\n" +
                        "        );\n" +
                        "        var paddingBottom = parseFloat(\n" +
                        "        \twindow.getComputedStyle(body).getPropertyValue('padding-bottom')\n" +
                        "        );\n" +
                        "        var result = height + marginTop + marginBottom + paddingTop + paddingBottom;\n" +
                        "        console.log({ height: result });\n" +
                        "        BelsatroWebEmbedView.resizeWithHeight(result);\n" +
                        "    });\n" +
                        "    iframe && resizeObserver.observe(iframe);\n" +
                        "\tresizeObserver.observe(body);\n" +
                        "}\n" +
                        "onElementHeightChangeObserver();\n");
    }

    /**
     * Checks whether the width of this view can grow dynamically, that is,
     * its layout params are missing or its width is wrap_content.
     *
     * @return true if view can grow automatically on width.
     */
    public boolean canGrowHorizontallyDynamic() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Missing layout params count as growable.
        if (layoutParams == null) {
            return true;
        }
        return (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean canGrowVerticallyDynamic() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            return true;
        }
        // Height below 1 covers WRAP_CONTENT (-2), MATCH_PARENT (-1) and 0; note that this checks
        // this view's params, not the WebView's.
        return (layoutParams.height < 1);
    }

    public void disableLoadingSpinner(boolean disable) {
        // While disabled, showLoadingSpinner does nothing; re-enabling does not show the spinner
        // until the next showLoadingSpinner(true).
        this.disableLoadingSpinner = disable;
        if (this.disableLoadingSpinner) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    public BelsatroWebChromeClient getWebChromeClient() {
        return this.webChromeClient;
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Get the internal webViewClient for call back handling.
     *
     * @return webViewClient instance
     */
    
    public BelsatroWebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public void injectCSS(String css) {
        // The CSS is Base64-encoded without line wraps so quotes or newlines cannot break the
        // single-quoted JS string; the page decodes it with atob and appends it as a style element
        // in head. The encoded value is passed along with the template for its %s placeholder.
        String encoded = Base64.encodeToString(css.getBytes(), Base64.NO_WRAP);
        if (webView != null) {
            String template = "      function belsatroHandleCSS() {\n" +
                    "      \tvar parent = document.getElementsByTagName('head').item(0);\n" +
                    "      \tvar style = document.createElement('style');\n" +
                    "      \tstyle.type = 'text/css';\n" +
                    "      \tstyle.innerHTML = window.atob('%s');\n" +
                    "      \tparent.appendChild(style);\n" +
                    "      }\n" +
                    "      belsatroHandleCSS();\n";
            BelsatroUtil.web()
                    .evaluateJavascript(webView, template, encoded);
        }
    }

    public boolean isVideoPlaying() {
        return isVideoPlaying;
    }

    /**
     * @param orientation specified in JS.
     */
    @JavascriptInterface
    public void notifyJsOrientation(int orientation) {
        // Forwards an orientation reported by page JavaScript to the chrome client.
        webChromeClient.onJsReceiveOrientation(orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // The initial scale is the display density as a percentage; for example, density 2.75
            // gives 275.
            int scale = (int) (BelsatroSettings.getContext()
                    .getResources()
                    .getDisplayMetrics().density * 100.0f);
            webView.setInitialScale(scale);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Final video state is requested before delegating to super.onPause.
        checkVideoEndAnalytics();
        super.onPause(owner);
        QLog.d(TAG, "onPause()");
    }

    
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
        QLog.d(TAG, "onStop()");
        flushCookies();
    }

    /**
     * This handles video events that receives
     * video state changes. Video state changes (paused/playing)
     * and other video metadata is collected here.
     *
     * This requires that JavaScript injection passes video state events
     * back JS bridge.
     *
     * @param isVideoPlaying true then video is playing.
     * @param currentTime    of the video
     * @param duration       of the video
     */
    @JavascriptInterface
    public void onVideoAnalyticEvent(boolean isVideoPlaying, double currentTime, double duration) {
        // Builds a video_embed event with action start or end. The url is taken from the override
        // URI or the analysed URI, id and service are added only when a platform is known, watched
        // is currentTime/duration as a percent capped at 100, and length is the truncated
        // duration. Example: currentTime 45 with duration 180 gives watched 25 and length 180.
        String platform = embedHelper.getWebPlatform();
        CABuilder builder = BelsatroAnalytic.event("video_embed")
                .setAction(isVideoPlaying ? "start" : "end");
        Uri uri = embedHelper.getUriOverride();
        if (uri == null) {
            uri = embedHelper.getUri();
        }
        if (uri != null) {
            builder.addData("url", uri.toString());
        }
        if (!CTextUtils.isEmpty(platform)) {
            builder.addData("id", embedHelper.getId())
                    .addData("service", platform);
        }
        if (duration > 0.0) {
            builder.addData("watched", Math.min((int) ((currentTime / duration) * 100), 100))
                    .addData("length", (int) duration);
        }
        builder.log();
        this.isVideoPlaying = isVideoPlaying;
        QLog.d(TAG,
                "onVideoAnalyticEvent(%s, %s, %s) platform[%s] id[%s] watched[%s]",
                isVideoPlaying,
                currentTime,
                duration,
                embedHelper.getWebPlatform(),
                embedHelper.getId(),
                (int) ((currentTime / duration) * 100));
    }

    /**
     * Order matters: the listener is detached, style, cache and helper state are cleared, and only
     * then is about:blank loaded, so the blank page is analysed by a fresh helper.
     */
    public void reset() {
        QLog.d(TAG, "reset()");
        removeScrollObserver();
        applyStyle(null);
        cache.clear();
        embedHelper.reset();
        internalLoadUrl("about:blank");
        showLoadingSpinner(false);
    }

    /**
     * Resize this view by given height in css units.
     * Reading size from DOM objects contains density.
     *
     * @param heightInJs Height in CSS unit.
     */
    @JavascriptInterface
    public void resizeWithHeight(final float heightInJs) {
        // Heights under 40 CSS pixels are ignored, so a nearly empty page cannot collapse the
        // view.
        if (heightInJs < 40) {
            // Ignore heights below 40 CSS pixels.
            return;
        }
        QLog.d(TAG, "resizeWithHeight: %s", heightInJs);
        // Bridge calls arrive off the UI thread, so the layout change is posted to the UI thread.
        BelsatroWorkService.runOnUiThread(() -> {
            if (webView == null) {
                return;
            }
            float density = BelsatroSettings.getContext()
                    .getResources()
                    .getDisplayMetrics().density;
            // Android device DisplayMetrics have density attribute that must be considered.
            int h = (int) (Math.ceil(density * heightInJs));
            if (webView.getHeight() != h) {
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                // With dynamic height, the WebView gets this exact height and MATCH_PARENT width,
                // returning without a layout request if the params already hold h. With fixed
                // height and fixed width it is set to MATCH_PARENT both ways. With fixed height
                // but dynamic width, only requestLayout runs.
                if (canGrowVerticallyDynamic()) {
                    if (layoutParams == null || layoutParams.height != h) {
                        if (layoutParams == null) {
                            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                        } else {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height = h;
                        }
                        webView.setLayoutParams(layoutParams);
                    } else {
                        return;
                    }
                } else if (!canGrowHorizontallyDynamic()) {
                    setWebViewToMaxSize();
                }
                requestLayout();
            }
        });
    }

    /**
     * Resize this view by given width in css units.
     * Reading size from DOM objects contains density.
     *
     * @param widthInJs Width in CSS unit.
     */
    @JavascriptInterface
    public void resizeWithWidth(final float widthInJs) {
        // Mirror of resizeWithHeight for width, but without a minimum threshold.
        QLog.d(TAG, "resizeWithWidth: %s", widthInJs);
        BelsatroWorkService.runOnUiThread(() -> {
            if (webView == null) {
                return;
            }
            float density = BelsatroSettings.getContext()
                    .getResources()
                    .getDisplayMetrics().density;
            // Android device DisplayMetrics have density attribute that must be considered.
            int w = (int) (Math.ceil(density * widthInJs));
            if (webView.getWidth() != w) {
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                if (canGrowHorizontallyDynamic()) {
                    if (layoutParams == null || layoutParams.width != w) {
                        if (layoutParams == null) {
                            layoutParams = new ViewGroup.LayoutParams(w,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                        } else {
                            layoutParams.width = w;
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        webView.setLayoutParams(layoutParams);
                    } else {
                        return;
                    }
                } else if (!canGrowVerticallyDynamic()) {
                    setWebViewToMaxSize();
                }
                requestLayout();
            }
        });
    }

    /**
     * Sets the base URL that is sent as the Referer header when loading URLs.
     *
     * @param baseUrl to be used in calls to load URL
     */
    public void setBaseUrl(@Nullable String baseUrl) {
        // Affects only later URL loads; a null or empty value disables the Referer header.
        this.baseUrl = baseUrl;
    }

    /**
     * Enables or disables scrolling of the WebView.
     */
    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /**
     * Set width and height of the WebView to MATCH_PARENT.
     */
    public void setWebViewToMaxSize() {
        // No requestLayout is made here; the resize methods follow their call with one.
        if (webView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        webView.setLayoutParams(lp);
    }

    /**
     * Show or hide the loading spinner
     *
     * @param show true if spinner is shown
     */
    public void showLoadingSpinner(boolean show) {
        if (disableLoadingSpinner) {
            return;
        }
        // Calls before init has inflated the spinner would find loadingSpinner null.
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Update this WebView for use with Belsatro content.
     *
     * @param content to be updated.
     */
    public void update(@Nullable BelsatroWebContent content) {
        // A non-empty embed takes precedence over the URL, and neither leads to reset. Style is
        // applied first in all cases, so null content also clears styling.
        String embed = null;
        String link = null;
        if (content != null) {
            embed = content.getEmbed();
            link = content.getUrl();
        }
        applyStyle(content != null ? content.getStyle() : null);
        if (!TextUtils.isEmpty(embed)) {
            updateWithEmbed(embed);
        } else if (!TextUtils.isEmpty(link)) {
            updateWithUrl(link);
        } else {
            reset();
        }
    }

    /**
     * Update this WebView by loading given String embed stuff.
     * Embed encoding should be UTF-8 data if containing non ascii characters.
     *
     * @param embed String content to be updated.
     */
    public void updateWithEmbed(@Nullable String embed) {
        // The spinner is shown first; skipped loads hide it right away, and successful loads hide
        // it in onPageFinished.
        showLoadingSpinner(true);
        if (CTextUtils.isEmpty(embed)) {
            reset();
            return;
        }
        if (!cache.setLoadedEmbed(embed)) {
            showLoadingSpinner(false);
            return;
        }
        // The scroll listener is registered here because the embed path in
        // internalLoadDataWithBaseURL does not register it.
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.addOnScrollChangedListener(onLocationCheck);
        }
        internalLoadDataWithBaseURL(embed);
    }

    /**
     * Update this WebView by loading given String link.
     * Loads the url and adds base url in the headers if one is set.
     *
     * @param url String to be updated.
     */
    public void updateWithUrl(String url) {
        showLoadingSpinner(true);
        // Runs before the empty and cache checks, so the cclear interval is honoured even when the
        // same URL is then skipped as already loaded.
        checkCacheReset(url);
        if (TextUtils.isEmpty(url)) {
            reset();
            return;
        }
        if (!cache.setLoadedUrl(url)) {
            showLoadingSpinner(false);
            return;
        }
        QLog.d(TAG, "loadUrl: %s", url);
        internalLoadUrl(url);
    }
}

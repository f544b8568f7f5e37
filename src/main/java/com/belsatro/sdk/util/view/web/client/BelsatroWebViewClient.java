/*
 * Decides, for every link a page follows, whether the web view loads it or something else takes
 * it. The set uri handler goes first, then a web intercept from the link utility, then the browser
 * for non-web schemes, or for every link when so configured. After each page loads it runs the
 * optional fullscreen and autoplay scripts and reports the url. Main-frame errors are kept in
 * webHostError for subclasses to read.
 */
package com.belsatro.sdk.util.view.web.client;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Web view client: a page's link goes to the uri handler, then to a matching web intercept, and
 * non-web schemes (or every link, when links open in the browser) leave the web view.
 */
public class BelsatroWebViewClient extends WebViewClient {
    private static final String TAG = "BelsatroWebViewClient";

    /**
     * Handles a uri instead of the web view; true when handled.
     */
    public interface BelsatroUriHandler {
        boolean handleUri(WebView view, Uri uri);
    }

    /**
     * Error code of the last failed main-frame load, 0 when none.
     */
    protected int webHostError = 0;
    private boolean openLinksInBrowser = false;
    private BelsatroUriHandler uriHandler;
    private boolean forceFullscreen = false;
    private boolean autoPlay = false;
    private BelsatroResultListener<String> onPageLoaded;

    public BelsatroWebViewClient setOpenLinksInBrowser(boolean openLinksInBrowser) {
        this.openLinksInBrowser = openLinksInBrowser;
        return this;
    }

    /**
     * Told the url of each page that finishes loading.
     */
    public BelsatroWebViewClient setOnPageLoaded(BelsatroResultListener<String> onPageLoaded) {
        this.onPageLoaded = onPageLoaded;
        return this;
    }

    public void setUriHandler(BelsatroUriHandler uriHandler) {
        this.uriHandler = uriHandler;
    }

    public void setForceFullscreen(boolean forceFullscreen) {
        this.forceFullscreen = forceFullscreen;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads feed handleUri, so a link is routed the same way whichever callback the
        // platform calls; the older one parses the string itself.
        return handleUri(view, request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(view, Uri.parse(url));
    }

    private boolean handleUri(WebView view, Uri uri) {
        if (uri == null) {
            // Returning false lets the web view load the link itself.
            return false;
        }
        if (uriHandler != null && uriHandler.handleUri(view, uri)) {
            return true;
        }
        OnBelsatroContentClick intercept = BelsatroUtil.link().getWebIntercept(uri);
        if (intercept != null) {
            QLog.d(TAG, "intercepted: %s", uri);
            intercept.openContent();
            return true;
        }
        String scheme = uri.getScheme();
        if (openLinksInBrowser || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            BelsatroUtil.web().openInBrowser(uri);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The scripts run in this order, and both run before the listener hears of the page.
        if (forceFullscreen) {
            BelsatroUtil.web().jsSetVideoToFullScreen(view);
        }
        if (autoPlay) {
            BelsatroUtil.web().jsPlayVideo(view);
        }
        if (onPageLoaded != null) {
            onPageLoaded.onResult(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures, such as a missing image, are ignored; only the page's own load
        // sets webHostError.
        if (request.isForMainFrame()) {
            webHostError = error.getErrorCode();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request.isForMainFrame()) {
            // HTTP statuses such as 404 share the field with the negative WebViewClient ERROR_
            // codes set above, so the sign tells them apart.
            webHostError = errorResponse.getStatusCode();
        }
    }
}

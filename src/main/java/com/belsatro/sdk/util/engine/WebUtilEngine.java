/*
 * Runs JavaScript in a WebView by loading a "javascript:" URL, with canned scripts that act on the
 * first video element or report the screen orientation, and opens URLs outside the WebView. The
 * openInBrowser overloads converge on the two-argument form. That form passes the URI through an
 * optional modifier and starts an ACTION_VIEW intent from the settings context when an activity
 * resolves it, then logs a "browser"/"open" analytics event. Otherwise it hands the URL to a
 * content-click object with target "web". The modifier is instance state, so one set call affects
 * every later open on the same instance.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultModifier;

public final class WebUtilEngine {
    private static final String TAG = "C-WebUtilEngine";
    private static final String JAVASCRIPT_INJECTION_PROTOCOL = "javascript: ";
    private BelsatroResultModifier<Uri, Uri> uriModifier;

    /**
     * can take in just a string to be run in the WebView
     * can also take in a format string and arguments
     */
    public void evaluateJavascript(WebView webview, final String js, final Object... formatArguments) {
        // Formatting happens only when arguments are passed, so a script with a literal % runs
        // unchanged without arguments, while with arguments a % must be written %%; for example,
        // "f(%d)" with 5 runs "f(5)".
        final String formattedJs = (formatArguments != null && formatArguments.length > 0)
                ? String.format(js, formatArguments)
                : js;

        // The "javascript:" prefix makes loadUrl run the script in the current page instead of
        // navigating to a new one.
        final String urlEncodedJS = JAVASCRIPT_INJECTION_PROTOCOL + formattedJs;

        webview.loadUrl(urlEncodedJS);
    }

    public void jsPauseVideo(WebView webView) {
        evaluateJavascript(webView,
                "var video = document.getElementsByTagName('video').item(0); " +
                "if (video) { " +
                "video.pause(); " +
                "video.autoplay = false; " +
                "}"
        );
    }

    /**
     * CAUTION, do not use without protecting user from auto-playing videos
     * ON PURPOSE.
     */
    public void jsPlayVideo(WebView webView) {
        evaluateJavascript(webView,
                "var video = document.getElementsByTagName('video').item(0); " +
                "if (video) { " +
                "   video.autoplay = true; " +
                "   video.click; ".replace("click; ", "click(); ") +
                "   video.play(); " +
                "}"
        );
    }

    public void jsPollOrientationAngle(WebView webView) {
        // The script calls notifyJsOrientation on a JavaScript object that must be registered on
        // this WebView under that name, or the call fails inside the page.
        evaluateJavascript(webView, "BelsatroWebEmbedView.notifyJsOrientation(window.screen.orientation.angle);");
    }

    public void jsSetVideoToFullScreen(WebView webView) {
        evaluateJavascript(webView,
                "var video = document.getElementsByTagName('video').item(0);" +
                "if (video && video.requestFullscreen) { " +
                "video.requestFullscreen(); " +
                "}"
        );
    }

    public void logOpenInBrowser(Uri uri) {
        if (uri == null) {
            return;
        }

        logOpenInBrowser(uri.toString());
    }

    public void openInBrowser(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        openInBrowser(Uri.parse(uri));
    }

    public void setUriModifierForOpenInBrowser(BelsatroResultModifier<Uri, Uri> modifier) {
        uriModifier = modifier;
    }

    public void logOpenInBrowser(String uri) {
        BelsatroAnalytic.event("browser")
                .setAction("open")
                .addData("url", uri)
                .log();
    }

    /**
     * If the uri cannot start activity for VIEW -> opens a browser tab inside the app.
     */
    public void openInBrowser(final Uri wantedUri) {
        openInBrowser(wantedUri, null);
    }

    public void openInBrowser(Uri wantedUri, String intentPackage) {
        // The modifier can rewrite the URI or return null, and a null result stops the open after
        // a warning.
        final Uri uri = uriModifier != null ? uriModifier.onModify(wantedUri) : wantedUri;
        if (uri == null) {
            QLog.w(TAG, "openInBrowser: modified uri was null");
            return;
        }
        QLog.d(TAG, "openInBrowser: %s", uri);

        final Context context = BelsatroSettings.getContext();

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required when starting an activity from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BROWSABLE limits matches to activities that declare they can be opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (!TextUtils.isEmpty(intentPackage)) {
            QLog.d(TAG, "browser uri[%s] intentPackage: %s", uri, intentPackage);
            // With a package set, only that app can match, so if it is absent resolveActivity
            // returns null and the fallback below runs.
            intent.setPackage(intentPackage);
        }

        // Checking resolution first avoids ActivityNotFoundException, and analytics are logged
        // only after an external start, using the modified URI.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            ContextCompat.startActivity(context, intent, null);
            logOpenInBrowser(uri);
            return;
        }

        // Reached only when no external activity handles the intent.
        new OnBelsatroContentClick()
                .setTarget("web")
                .setWebUrl(uri.toString())
                .openContent();
    }
}

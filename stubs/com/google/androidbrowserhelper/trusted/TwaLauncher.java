// Stand-in for android-browser-helper's com.google.androidbrowserhelper.trusted.TwaLauncher: opens the
// builder's URL as a Custom Tab (its colour scheme kept), which is the library's own fallback when no
// browser supports Trusted Web Activities.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

public class TwaLauncher {
    public interface FallbackStrategy {
    }

    private final Context context;

    public TwaLauncher(Context context) {
        this.context = context;
    }

    public void launch(TrustedWebActivityIntentBuilder twaBuilder, CustomTabsCallback customTabsCallback,
                       SplashScreenStrategy splashScreenStrategy, Runnable completionCallback,
                       FallbackStrategy fallbackStrategy) {
        // The callback, the splash screen strategy and the fallback strategy are ignored in this
        // stub, and no Trusted Web Activity session is opened.
        twaBuilder.buildCustomTabsIntent().launchUrl(context, twaBuilder.getUri());
        if (completionCallback != null) completionCallback.run();
    }
}

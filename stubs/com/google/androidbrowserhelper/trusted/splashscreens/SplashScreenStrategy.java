// Stand-in for android-browser-helper's com.google.androidbrowserhelper.trusted.splashscreens
// .SplashScreenStrategy (no member is used here).
package com.google.androidbrowserhelper.trusted.splashscreens;

public interface SplashScreenStrategy {
}

/*
 * Has a single method, so an app can supply it as a lambda that returns its
 * AbstractSplashFragment.
 */
package com.belsatro.studio.splash;

/**
 * Supplied by the app (BelsatroStudioApplication.getSplashFactory) to show its own splash fragment;
 * without one, SplashActivity shows BelsatroBackupSplashScreenFragment.
 */
public interface BelsatroSplashFactory {

    AbstractSplashFragment makeSplashFragment();
}

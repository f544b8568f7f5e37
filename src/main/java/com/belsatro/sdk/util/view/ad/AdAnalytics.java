/*
 * Tracks the analytics events of one ad slot: a start event when a loaded ad becomes visible, then
 * click and close events built at that same moment. logAdLoad sets the current key and whether
 * tracking is active, and notifyAdVisible records visibility. Whichever of the two calls finds the
 * ad both loaded and visible logs the start, and it does so once per key. A close ends tracking
 * until the next load.
 */
package com.belsatro.sdk.util.view.ad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

/**
 * Disclaimer: This is a simplified implementation of analytics specifically for Adviews.
 * The implementation tracks the following events:
 * 1. ad visible / viewed
 * 2. ad click
 * 3. ad close
 */
public class AdAnalytics {

    private String adKey;
    /**
     * Whether the start event has been logged for the current key; only a change of key resets it.
     */
    private boolean shown;
    /**
     * Last visibility passed to notifyAdVisible, kept so that a load arriving while the slot is
     * visible can log the start at once.
     */
    private boolean visible;
    /**
     * True while a non-empty key is loaded and not yet closed; every logging method checks it
     * first.
     */
    private boolean active;
    /**
     * Built but not logged in logShow, so the later close and click events carry a start time
     * taken at show.
     */
    private BelsatroAnalytic closeAnalytic;
    private BelsatroAnalytic clickAnalytic;

    /**
     * Returns the class name of the main fragment when the context is a BelsatroScreenActivity
     * showing one, otherwise the context's class name, and null for a null context.
     */
    private static String getScreenName(@Nullable final Context context) {
        if(context == null) {
            return null;
        }
        if(context instanceof BelsatroScreenActivity) {
            final Fragment fragment = ((BelsatroScreenActivity) context).getSupportFragmentManager().findFragmentById(R.id.belsatro_screen_main_fragment);
            if (fragment != null) {
                return fragment.getClass().getSimpleName();
            }
        }
        return context.getClass().getSimpleName();
    }

    /**
     * A new non-empty key resets shown and logs the start right away if the slot is already
     * visible. Reloading the same key keeps shown, so it logs no second start.
     */
    public void logAdLoad(@Nullable final String adKey) {
        if(!TextUtils.isEmpty(adKey)) {
            if(!TextUtils.equals(this.adKey, adKey)) {
                this.shown = false;
                this.adKey = adKey;
                this.active = true;
                if(visible) {
                    logShow();
                }
            }
        }
        // Runs for every call, so a repeated key reactivates tracking after a close, and a null or
        // empty key turns it off.
        this.adKey = adKey;
        this.active = !TextUtils.isEmpty(adKey);
    }

    private void logShow() {
        if(!active) {
            return;
        }
        this.shown = true;
        BelsatroAnalytic.event("ad").setAction("start").addData("key", adKey).log();
        closeAnalytic = BelsatroAnalytic.event("ad").setAction("close").addData("key", adKey).setStartTimeNow().build();
        clickAnalytic = BelsatroAnalytic.event("ad").setAction("click").addData("key", adKey).setStartTimeNow().build();
    }

    public void logClick() {
        if(active && clickAnalytic != null) {
            clickAnalytic.log();
        }
    }

    public void logClose() {
        if(!active) {
            return;
        }
        if(closeAnalytic != null) {
            closeAnalytic.log();
        }
        this.active = false;
    }

    public void notifyAdVisible(final boolean visible) {
        this.visible = visible;
        if(active) {
            if (visible && !shown) {
                logShow();
            }
        }
    }
}

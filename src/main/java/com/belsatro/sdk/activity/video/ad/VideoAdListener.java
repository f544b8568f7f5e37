/*
 * Single callback with no arguments; implementations react to an ad being dismissed.
 */
package com.belsatro.sdk.activity.video.ad;

/**
 * Told when a video ad is dismissed, so the video can play.
 */
public interface VideoAdListener {

    void onAdDismiss();
}

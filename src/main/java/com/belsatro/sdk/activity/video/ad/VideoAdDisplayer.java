/*
 * Single setter that registers the listener which receives the dismissal callback.
 */
package com.belsatro.sdk.activity.video.ad;

/**
 * Shows a video ad and tells the listener when it is dismissed.
 */
public interface VideoAdDisplayer {

    void setVideoAdListener(VideoAdListener videoAdListener);
}

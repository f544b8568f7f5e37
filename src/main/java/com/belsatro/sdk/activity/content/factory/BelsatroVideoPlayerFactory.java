/*
 * Single factory method that maps a context and a video to the VideoPlayer instance chosen by the
 * implementation.
 */
package com.belsatro.sdk.activity.content.factory;

import android.content.Context;

import com.belsatro.sdk.activity.video.VideoPlayer;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

/**
 * Lets the app play videos with its own player. A null player falls back to the embed player.
 */
public interface BelsatroVideoPlayerFactory {

    VideoPlayer createVideoPlayer(Context context, BelsatroVideoData videoData);
}

/*
 * Player contract: attach and detach bind the player to a parent view group, and the setters pass
 * in style, thumbnail, video and screen mode. play, pause, getPosition and seekTo control playback
 * and report its position.
 */
package com.belsatro.sdk.activity.video;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * A video player that BelsatroVideoView attaches to its frame.
 */
public interface VideoPlayer {

    void attach(ViewGroup parent);

    void detach(ViewGroup parent);

    void setStyle(BelsatroStyle style);

    void setThumbnail(BelsatroImageData thumbnail);

    void setVideo(BelsatroVideoData video);

    void setFullScreenOnly(boolean fullScreenOnly);

    void setInFullScreen(boolean inFullScreen);

    boolean isPlaying();

    void play();

    void pause();

    long getPosition();

    void seekTo(long position);
}

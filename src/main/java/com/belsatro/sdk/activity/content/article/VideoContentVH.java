/*
 * Binds a video field to a BelsatroVideoView that is itself the holder's item view. Each update
 * passes the video data and style to the view, then reads the autoplay option from the field's
 * custom data and either starts the view's existing player or leaves a play request on the view.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.activity.video.VideoPlayer;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.service.log.QLog;

import org.json.JSONObject;

public final class VideoContentVH extends ArticleContentViewHolder {

    private static final String TAG = "VideoContentVH";
    public final BelsatroVideoView videoView;

    public VideoContentVH(@NonNull BelsatroVideoView videoView) {
        super(videoView);

        videoView.setTag(1631698906, true);
        this.videoView = videoView;
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return this.videoView;
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        BelsatroVideoData videoData = data.getVideo();
        videoView.setVideoData(videoData);
        videoView.setStyle(data.getStyle());
        JSONObject json = data.getCustomData();
        // Autoplay comes from the "is_auto_play" custom data key. No custom data, or false, leaves
        // the playRequested flag untouched.
        if (json != null) {
            // optBoolean returns false when the key is missing or not a boolean, so autoplay is
            // off unless set.
            boolean isAutoPlay = json.optBoolean("is_auto_play");
            QLog.d(TAG, "Video[%s] isAutoPlay: %s", videoData.getUrl(), isAutoPlay);
            if(isAutoPlay) {
                // The request flag is set before the player check, so it is true whether or not a
                // player exists yet.
                videoView.playRequested = true;
                VideoPlayer player = videoView.player;
                // An existing player starts playing at once. Without one, only the playRequested flag
                // is set.
                if (player != null) {
                    player.play();
                    return;
                }
                videoView.playRequested = true;
            }
        }
    }
}

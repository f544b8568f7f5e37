/*
 * Builds a video from the screen's bundle once the layout exists. onLayoutCreated finds the view,
 * and then updateContent reads the address and requests playback.
 */
package video;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.util.CTextUtils;

/**
 * Content type "video": plays the video of the "url" argument full screen.
 */
public class VideoFragment extends BelsatroContentFragment {
    // ui
    public BelsatroVideoView videoView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_video_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        videoView = findViewById(R.id.video_fragment_video_view);
        // The view is looked up here because updateContent uses videoView without a null check.
        videoView.setFullScreenContext(true);
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle bundle) {
        String url = bundle.getString("url");
        // The url key wins, and intent_url is only read when url is missing or empty.
        if (CTextUtils.isEmpty(url)) {
            url = bundle.getString("intent_url");
        }
        // With no address, nothing is played, but the content phase still starts.
        if (CTextUtils.isEmpty(url)) {
            startContentPhase();
            return;
        }
        BelsatroVideoData videoData = new BelsatroVideoData();
        videoData.setUrl(url);
        // playRequested is already set when setVideoData receives the data.
        videoView.playRequested = true;
        videoView.setVideoData(videoData);
        startContentPhase();
    }
}

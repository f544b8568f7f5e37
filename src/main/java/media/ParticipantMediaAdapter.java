/*
 * Binds a list of images to full-size pages and puts a lazily created video view on the first page
 * when the video field holds a video. Each holder owns a frame with an image view and, once
 * needed, a video view. Binding decides for each position which of the two is visible, and every
 * tap on a page goes to onImageClickListener.
 */
package media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Pages of a participant's media in a ViewPager2: one image per page. When the participant has a
 * video, the first page plays it with the first image as its thumbnail.
 */
public class ParticipantMediaAdapter extends AdvancedAbstractAdapter<BelsatroImageData, ParticipantMediaAdapter.MediaVH> {

    /**
     * Read at tap time, so it can be set or replaced after pages are bound; while null, taps do
     * nothing.
     */
    public View.OnClickListener onImageClickListener;
    /**
     * Only read while binding, so pages already bound keep what they showed until they are bound
     * again.
     */
    public BelsatroVideoData video;

    public static final class MediaVH extends RecyclerView.ViewHolder {
        final FrameLayout frame;
        final ImageView image;
        BelsatroVideoView videoView;

        MediaVH(FrameLayout frame) {
            super(frame);
            this.frame = frame;
            image = new AppCompatImageView(frame.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public MediaVH onCreateHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        // ViewPager2 needs pages that fill it.
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new MediaVH(frame);
    }

    @Override
    public void onBindRowHolder(@NonNull MediaVH holder, int position, BelsatroImageData item) {
        holder.frame.setOnClickListener(v -> {
            if (onImageClickListener != null) onImageClickListener.onClick(v);
        });
        // Image taps are forwarded to the frame so that both routes reach the same listener.
        holder.image.setOnClickListener(v -> holder.frame.performClick());

        boolean isVideo = position == 0 && BelsatroVideoData.isVideo(video);
        if (isVideo) {
            // Holders are recycled, so the video view is built once per holder and reused; it is
            // never removed when the holder later shows an image.
            if (holder.videoView == null) {
                holder.videoView = new BelsatroVideoView(holder.frame.getContext());
                holder.frame.addView(holder.videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
            }
            holder.videoView.setThumbnail(item);
            holder.videoView.setVideoData(video);
        }
        // A recycled holder may still carry a video view from the first page, and hiding it keeps
        // it from covering the image on other pages.
        if (holder.videoView != null) holder.videoView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        holder.image.setVisibility(isVideo ? View.GONE : View.VISIBLE);

        // A null item on an image page loads nothing, so the recycled image view keeps whatever it
        // showed before.
        if (!isVideo && item != null) item.getImageChooser().to(holder.image);
    }
}

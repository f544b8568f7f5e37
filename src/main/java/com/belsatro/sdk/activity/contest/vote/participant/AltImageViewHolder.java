package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Holds one thumbnail row: the image view, the tappable button over it, and a fade-in animation
 * that `AltImageListAdapter` passes to the image loader as the enter animation. The animation is
 * loaded once per holder and reused across binds. `imageKey` is filled in on each bind.
 */
public class AltImageViewHolder extends RecyclerView.ViewHolder {

    public final BelsatroModifiableImageView image;
    public final View imageButton;
    public final Animation enterAnimation;

    public String imageKey;

    public AltImageViewHolder(@NonNull View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.participant_alt_image_row_image);
        imageButton = itemView.findViewById(R.id.participant_alt_image_row_button);

        enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
    }
}

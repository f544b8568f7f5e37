/*
 * Shows participants as a grid of image tiles. Each row uses MyGigParticipantAdapter's participant
 * view holder with the image grid row layout. Binding fills in the participant and image keys, the
 * title, a click handler and the image load. The header is an empty holder made square at the grid
 * image height.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;

public final class ParticipantGridAdapter extends AdvancedAbstractAdapter {

    public ParticipantGridAdapter(BelsatroScreenActivity act) {
        super(act);
        // With stable ids on, RecyclerView expects each item's id to stay the same across data
        // changes.
        setHasStableIds(true);
    }

    @Override
    public final EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        EmptyHeaderViewHolder headerViewHolder = super.onCreateHeaderHolder(parent);

        Resources res = BelsatroSettings.getContext().getResources();
        // Width and height both use grid_image_height, so the header takes up exactly one square
        // tile.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                res.getDimensionPixelSize(R.dimen.grid_image_height),
                res.getDimensionPixelSize(R.dimen.grid_image_height));
        headerViewHolder.layout.setLayoutParams(layoutParams);

        return headerViewHolder;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new MyGigParticipantAdapter.MyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false), this, null);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // The cast works only for holders created by onCreateHolder, and their ImageViewHolder
        // fields are used below.
        AbstractImageRecyclerAdapter.ImageViewHolder vh = (MyGigParticipantAdapter.MyParticipantVH) holder;
        BelsatroParticipantData participant = (BelsatroParticipantData)data;

        // A null item returns early, so a recycled holder keeps showing the participant it was
        // last bound to.
        if (participant == null) return;

        vh.participantKey = participant.getKey();
        vh.imageKey = participant.getImageKey();
        // The delete layout is made visible on every bound tile.
        vh.deleteLayout.setVisibility(View.VISIBLE);
        // Tapping the image opens the participant through OnBelsatroContentClick.
        vh.imageButton.setOnClickListener(new OnBelsatroContentClick().setData(participant));
        // A null or empty title hides the text view instead of leaving an empty label.
        vh.imageText.setVisibility(TextUtils.isEmpty(participant.getTitle()) ? View.GONE : View.VISIBLE);
        vh.imageText.setText(participant.getTitle());

        ImageChooser imageChooser = participant.getImageChooser();
        // The participant's image chooser loads the image into the tile with the holder's enter
        // animation.
        imageChooser.setEnterAnimation(vh.enterAnimation);
        imageChooser.to(vh.image);
    }
}

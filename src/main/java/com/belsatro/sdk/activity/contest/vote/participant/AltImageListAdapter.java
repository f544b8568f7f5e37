/*
 * Lists a participant's images as square thumbnails and keeps one thumbnail marked as selected.
 * `selectImage` resets the selection and reports the chosen key through the base adapter's select
 * mechanism. That lets an owner such as `SingleParticipantVH` move its pager to the image.
 * `bindAltImage` loads the small image, colors the selected row with the primary color and makes a
 * tap select the row's current item.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;

public final class AltImageListAdapter extends AdvancedAbstractAdapter {

    /**
     * Null input is ignored. Any earlier selection is cleared first, the key is then reported
     * through `onItemSelected` with its id, and all rows are rebound so the highlight moves.
     */
    public void selectImage(@Nullable BelsatroImageData imageData) {
        if (imageData == null) return;

        this.selected.clear();
        String key = imageData.getImageKey();
        this.onItemSelected(!this.isSelected(key), this.getLongId(key));
        this.notifyDataSetChanged();
    }

    public void bindAltImage(@NonNull AltImageViewHolder holder, int position, @Nullable BelsatroImageData image) {
        if (image == null) return;

        // Stores the key on the holder so the row records which image it currently shows.
        holder.imageKey = image.getImageKey();

        ImageChooser chooser = image.getImageChooser(BelsatroImageSize.SMALL);
        chooser.setEnterAnimation(holder.enterAnimation);
        chooser.to(holder.image);

        Context context = holder.itemView.getContext();
        int primaryColor = ContextCompat.getColor(context, R.color.belsatro_primary);

        // Selected and unselected rows pass the primary color to `changeViewBackgroundColor` in
        // swapped argument order.
        if (this.isSelected(image.getImageKey())) {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, primaryColor, 0);
        } else {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, 0, primaryColor);
        }

        // The item is looked up by the bound position when the tap happens, not by the `image`
        // captured at bind time.
        holder.imageButton.setOnClickListener(view -> this.selectImage((BelsatroImageData) this.getItem(position)));
    }

    @Override
    public void onBindRowHolder(
            @NonNull RecyclerView.ViewHolder holder, int position, @Nullable Object item
    ) {
        AltImageViewHolder altImageHolder = (AltImageViewHolder) holder;
        BelsatroImageData imageData = (BelsatroImageData) item;
        bindAltImage(altImageHolder, position, imageData);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View layout = inflater.inflate(
                R.layout.participant_alt_image_row,
                parent,
                false
        );

        // Each row is forced to the same width and height from `participant_alt_image_size`, so
        // thumbnails are square whatever the row layout says.
        int altImageSize = context.getResources().getDimensionPixelSize(R.dimen.participant_alt_image_size);
        BelsatroUtil.view(layout).setViewSize(altImageSize, altImageSize);

        return new AltImageViewHolder(layout);
    }
}

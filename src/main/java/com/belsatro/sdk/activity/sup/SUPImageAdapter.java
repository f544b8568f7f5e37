/*
 * Image list adapter for the SUP editor that removes an image by its key when its delete action
 * fires and then refreshes the list. It also resizes each created item to a fixed width with full
 * parent height. Null is passed as the superclass's second constructor argument.
 */
package com.belsatro.sdk.activity.sup;

import android.view.ViewGroup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;

public final class SUPImageAdapter extends ImageRecyclerAdapter {

    public SUPImageAdapter(BelsatroScreenActivity activity) {
        super(activity, null);

        setOnImageDeleteListener(this::onImageDeleted);
    }

    public final void onImageDeleted(String imageKey) {
        super.remove(imageKey);
        // The whole list is refreshed because no single item position is tracked for the removal.
        notifyDataSetChanged();
    }

    @Override
    public final ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageViewHolder holder = super.onCreateHolder(parent, viewType);

        // Layout params
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Item width comes from the belsatro_sup_image_layout_height dimension, while height
        // matches the parent.
        params.width = holder.itemView.getResources().getDimensionPixelSize(
                R.dimen.belsatro_sup_image_layout_height);
        // Items fill the list's height, so the list's own height sets the row height.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.itemView.setLayoutParams(params);

        return holder;
    }
}

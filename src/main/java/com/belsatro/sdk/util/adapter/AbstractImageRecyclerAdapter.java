/*
 * Base adapter for an image grid. Rows are keyed by image key, built from image_grid_row, and
 * handed to the subclass through bindImageView once the shared parts are set. The adapter itself
 * is the MultiSelectListener of each row's check box, so a check change goes to onItemSelected
 * with the row's item id and is undone when refused. A tap on a row resolves the item by id at tap
 * time and goes to onItemClick. A delete tap reports the row's imageKey to onImageDeleteListener.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Grid of images (rows from image_grid_row) keyed by image key, with optional delete buttons and
 * multi-select check boxes.
 */
public abstract class AbstractImageRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroImageData, AbstractImageRecyclerAdapter.ImageViewHolder> {

    /**
     * Edit-mode flag for subclasses to read when binding; this class only stores it and rebinds
     * through setEdit.
     */
    protected boolean edit = false;
    /**
     * Each holder captures this in onCreateHolder, so holders created before a later set keep the
     * old listener, or null.
     */
    protected BelsatroResultListener<String> onImageDeleteListener;

    public AbstractImageRecyclerAdapter() {
        super();
    }

    public AbstractImageRecyclerAdapter(Activity activity) {
        super(activity);
    }

    public abstract void bindImageView(int position, ImageViewHolder holder, BelsatroImageData image);

    public abstract void onItemClick(ImageViewHolder holder, BelsatroImageData image);

    @NonNull
    @Override
    public ImageViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing this makes the adapter receive check box changes. The delete listener is read
        // now, not at click time.
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false), this, onImageDeleteListener);
    }

    @Override
    public void onBindRowHolder(@NonNull ImageViewHolder holder, int position, BelsatroImageData image) {
        // The click lambda reads holder.itemId when tapped, so a reused holder reports the item of
        // its latest bind.
        holder.itemId = getItemId(position);
        holder.imageButton.setOnClickListener(v -> onItemClick(holder, getItemForID(holder.itemId)));
        holder.multiSelectLayout.setVisibility(isSelectMultipleAllowed ? View.VISIBLE : View.GONE);
        // Raising binding keeps the restored checked state from reaching the check listener as a
        // user change; a null image shows unchecked.
        holder.binding = true;
        holder.multiSelectCheckBox.setChecked(image != null && isSelected(image.getImageKey()));
        holder.binding = false;
        // Subclass binding runs last, after the shared views are set, so it can override them.
        bindImageView(position, holder, image);
    }

    /**
     * Rebinds everything only when the flag actually changes.
     */
    public void setEdit(boolean edit) {
        if (this.edit != edit) {
            this.edit = edit;
            notifyDataSetChanged();
        }
    }

    public void setOnImageDeleteListener(BelsatroResultListener<String> onImageDeleteListener) {
        this.onImageDeleteListener = onImageDeleteListener;
    }

    /**
     * Appends at getRealItemCount(). Null data returns false and adds nothing.
     */
    public boolean add(BelsatroImageData data) {
        return add(getRealItemCount(), data);
    }

    /**
     * Uses the image key as the row key; null data returns false before the base add is reached.
     */
    public boolean add(int position, BelsatroImageData data) {
        if (data == null) {
            return false;
        }
        return add(position, data.getImageKey(), data);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public final BelsatroModifiableImageView image;
        public final View imageButton;
        public final TextView imageText;
        public final View deleteLayout;
        public final View multiSelectLayout;
        public final CheckBox multiSelectCheckBox;
        public final Animation enterAnimation;

        /**
         * This class does not assign imageKey; the delete button reports its value at click time,
         * which is null if no binder set it.
         */
        public String imageKey;
        public String participantKey;
        /**
         * Id of the item from the latest bind, used by the tap and check listeners.
         */
        long itemId;
        /**
         * True while code sets the check box, so its listener ignores the change.
         */
        boolean binding;

        public ImageViewHolder(View itemView, MultiSelectListener selectListener, BelsatroResultListener<String> onDeleteListener) {
            super(itemView);
            image = itemView.findViewById(R.id.image_grid_row_image);
            imageButton = itemView.findViewById(R.id.image_grid_row_button);
            imageText = itemView.findViewById(R.id.image_grid_row_text);
            deleteLayout = itemView.findViewById(R.id.image_grid_row_delete_button);
            multiSelectLayout = itemView.findViewById(R.id.image_grid_row_multi_select_layout);
            multiSelectCheckBox = itemView.findViewById(R.id.image_grid_row_multi_select_checkbox);
            // Loaded once per holder for bind code to start; nothing here starts it.
            enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
            // The layout must contain all these ids, otherwise these calls fail on a null view.
            // The optional parts start hidden.
            imageText.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            multiSelectLayout.setVisibility(View.GONE);
            // imageKey is read at click time, so the key from the latest bind is reported.
            deleteLayout.setOnClickListener(v -> {
                if (onDeleteListener != null) onDeleteListener.onResult(imageKey);
            });
            multiSelectCheckBox.setOnCheckedChangeListener((button, checked) -> {
                if (binding || selectListener == null) return;
                // A refused change sets the box back under the binding guard, so the reset is not
                // reported again. Example: checked true is refused, setChecked(false) fires the
                // listener, and the listener returns at once.
                if (!selectListener.onItemSelected(checked, itemId)) {
                    binding = true;
                    button.setChecked(!checked);
                    binding = false;
                }
            });
        }
    }
}

/*
 * Grid adapter for the image selector, with header rows for camera and gallery at positions 0 and
 * 1 and an optional "No image" row at 2, followed by image cells from the base class. Taps go
 * through the weakly held pickListener: in single mode an image cell reports its key, the "No
 * image" button reports null, and in multi mode a tap toggles the cell's checkbox instead.
 * Selection changes that the base class accepts are forwarded to every still-reachable
 * MultiSelectListener in mListeners.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class SelectImageAdapter extends AbstractImageRecyclerAdapter {

    public final View cameraRow;
    public final View galleryRow;
    /**
     * Weak, so the adapter never keeps the owner's listener alive; the owner must hold its own
     * strong reference.
     */
    public WeakReference<PickImageListener> pickListener;
    /**
     * Cleared references are skipped when changes are forwarded.
     */
    public final ArrayList<WeakReference<MultiSelectListener>> mListeners = new ArrayList<>();

    public SelectImageAdapter(final FragmentActivity activity, boolean isEmptyAllowed, int requestId) {
        super(activity);
        cameraRow = LayoutInflater.from(activity).inflate(R.layout.camera_add_row, null, false);
        // BelsatroSelectImageFragment replaces this listener with its own camera handler after
        // construction.
        cameraRow.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(requestId).setCameraOnly(true));
        addSmallHeader(0, cameraRow);
        galleryRow = LayoutInflater.from(activity).inflate(R.layout.gallery_add_row, null, false);
        galleryRow.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(requestId).setGalleryOnly(true));
        addSmallHeader(1, galleryRow);
        if (isEmptyAllowed) {
            View nothingRow = LayoutInflater.from(activity).inflate(R.layout.empty_add_row, null, false);
            // Reports a null key, which the fragment passes on as the picked image before
            // finishing.
            View.OnClickListener nothingListener = v -> {
                if (pickListener != null) {
                    PickImageListener listener = pickListener.get();
                    if (listener != null) {
                        listener.onImagePicked(null);
                    }
                }
            };
            nothingRow.findViewById(R.id.add_row_button).setOnClickListener(nothingListener);
            addSmallHeader(2, nothingRow);
        }
    }

    @Override
    public final void bindImageView(int position, ImageViewHolder holder, @Nullable BelsatroImageData image) {
        // A null image leaves the holder untouched.
        if (image == null) {
            return;
        }
        holder.imageKey = image.getImageKey();
        // edit is set from the fragment's allowDelete through setEdit.
        if (edit) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        } else {
            holder.deleteLayout.setVisibility(View.GONE);
        }
        image.getImageChooser()
                .sampleSize(BelsatroValues.IMAGE_SIZE_SMALL)
                .setEnterAnimation(holder.enterAnimation)
                .to(holder.image);
    }

    @Override
    public final void onItemClick(ImageViewHolder holder, @Nullable BelsatroImageData image) {
        // Null images and images no longer valid in Realm are ignored.
        if (image == null || !image.isValid()) {
            return;
        }
        if (isSelectMultipleAllowed) {
            holder.multiSelectCheckBox.setChecked(!holder.multiSelectCheckBox.isChecked());
        } else if (pickListener != null) {
            PickImageListener listener = pickListener.get();
            if (listener != null) {
                listener.onImagePicked(image.getImageKey());
            }
        }
    }

    @Override
    public final boolean onItemSelected(boolean checked, long imageId) {
        // Listeners are told only when the base class accepted the change, and they receive the
        // same checked flag and id.
        boolean success = super.onItemSelected(checked, imageId);
        if (success) {
            for (WeakReference<MultiSelectListener> listener : mListeners) {
                MultiSelectListener multiSelectListener = listener.get();
                if (multiSelectListener != null) {
                    multiSelectListener.onItemSelected(checked, imageId);
                }
            }
        }
        return success;
    }
}

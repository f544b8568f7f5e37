/*
 * An image grid adapter that adds picking and uploading on top of AbstractImageRecyclerAdapter.
 * Construction registers a pick listener under request id 8001, and finalize removes it. The
 * optional camera and gallery header rows open pickers with that same id, so their results return
 * here. While an upload runs, the listener shows a loading row. A picked image is read from Realm
 * by URL and inserted just after the headers.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.image.BelsatroImageSize;

public class ImageRecyclerAdapter extends AbstractImageRecyclerAdapter {

    private View cameraButton;

    /**
     * Both buttons use request id 8001, matching the listener registered in init, so their results
     * reach imagePickListener.
     */
    private final View.OnClickListener onCameraClick = view -> new OnBelsatroContentClick().setImageRequestID(8001).setCameraOnly(true).openContent();
    private final View.OnClickListener onGalleryClick = view -> new OnBelsatroContentClick().setImageRequestID(8001).setGalleryOnly(true).openContent();

    private View galleryButton;

    public ImageRecyclerAdapter(OnFetchMoreListener fetchMoreListener) {
        super();
        setFetchMoreListener(fetchMoreListener);
        init();
    }

    public ImageRecyclerAdapter(Activity activity, OnFetchMoreListener fetchMoreListener) {
        super(activity);
        setFetchMoreListener(fetchMoreListener);
        init();
    }

    private void init() {
        BelsatroSettings.image()
                .addImagePickListener(8001, imagePickListener);
    }

    @Override
    public void bindImageView(int position, ImageViewHolder holder, BelsatroImageData image) {
        if (image == null) {
            return;
        }
        holder.imageKey = image.getImageKey();
        if (edit) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        } else {
            holder.deleteLayout.setVisibility(View.GONE);
        }
        holder.imageText.setVisibility(TextUtils.isEmpty(image.getTitle()) ? View.GONE : View.VISIBLE);
        holder.imageText.setText(image.getTitle());
        image.getImageChooser(BelsatroImageSize.SMALL).setEnterAnimation(holder.enterAnimation).to(holder.image);
        holder.multiSelectLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(ImageViewHolder holder, BelsatroImageData data) {
        // An empty weakActivity passes a null activity.
        new OnBelsatroContentClick().setData(data).setActivity(weakActivity.get()).onClick(holder.imageButton);
    }

    private final PickImageListener imagePickListener = new PickImageListener() {

        @Override
        public void onImageUploadStarted() {
            // The loading row goes at getHeaderCount(), the first slot after the headers, where
            // onImagePicked inserts the new image.
            setLoading(getHeaderCount(), true, true);
            notifyDataSetChanged();
        }

        @Override
        public void onImageUploadFailed() {
            setLoading(false);
        }

        @Override
        public void onImagePickCanceled() {
            setLoading(false);
            notifyDataSetChanged();
        }

        @Override
        public void onImagePicked(String imageUrl) {
            // The held activity is cast to BelsatroBaseActivity, and the Realm read runs only
            // while that activity is still alive.
            BelsatroBaseActivity activity = (BelsatroBaseActivity) weakActivity.get();
            setLoading(false);
            if (activity != null) {
                // The image is read asynchronously by URL and inserted after the headers only if
                // found. The notifyDataSetChanged below runs without waiting for this read.
                BelsatroRealmHelper.read(realm -> {
                    BelsatroImageData data = BelsatroImageData.getImage(realm, imageUrl);
                    if (data != null) {
                        add(getHeaderCount(), data);
                    }
                }).runTransactionAsync();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onMultipleImagesPicked(String[] imageUrls) {

        }
    };

    /**
     * Each button is inflated once and reused. Showing them places camera at header slot 0 and
     * gallery at slot 1. Hiding removes them but keeps the views for a later show.
     */
    public void setShowAddImageButtons(Context context, boolean show) {
        if (show) {
            if (cameraButton == null) {
                cameraButton = LayoutInflater.from(context).inflate(R.layout.camera_add_row, null, false);
                cameraButton.setOnClickListener(onCameraClick);
            }
            if (galleryButton == null) {
                galleryButton = LayoutInflater.from(context).inflate(R.layout.gallery_add_row, null, false);
                galleryButton.setOnClickListener(onGalleryClick);
            }
            addSmallHeader(0, cameraButton);
            addSmallHeader(1, galleryButton);
        } else {
            if (cameraButton != null)
                removeHeader(cameraButton);
            if (galleryButton != null)
                removeHeader(galleryButton);
        }
    }


    @Override
    public void setLoading(boolean loading) {
        // With no position given, the loading row goes after the real items, at
        // getRealItemCount().
        setLoading(getRealItemCount(), loading, true);
    }

    @Override
    public void setLoading(int position, boolean loading) {
        super.setLoading(position, loading, true);
    }

    @Override
    public void finalize() throws Throwable {
        BelsatroSettings.image().removeImagePickListener(8001, imagePickListener);
        super.finalize();
    }
}

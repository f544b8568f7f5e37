/*
 * Callbacks for picking images: one or several images picked, the pick canceled, and an upload
 * starting or failing.
 */
package com.belsatro.sdk.service.image;

import androidx.annotation.Nullable;

public interface PickImageListener {
    void onImagePicked(@Nullable String image);

    void onImagePickCanceled();

    void onImageUploadFailed();

    void onImageUploadStarted();

    void onMultipleImagesPicked(String[] images);
}

package com.belsatro.sdk.activity.content.image.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the constant passed when the gallery pick is launched from BelsatroSelectImageFragment.
 */
public abstract class ImagePickContracts {

    // Images only.
    public static final String pickContract = "image/*";

    /**
     * The system photo picker (MediaStore.ACTION_PICK_IMAGES): the input is the media type, the
     * result the picked Uri, or null.
     */
    public static final class PickVisualMedia extends ActivityResultContract<String, Uri> {

        public static boolean isPhotoPickerAvailable(@NonNull Context context) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, String mediaType) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType(mediaType);
        }

        @Nullable
        @Override
        public Uri parseResult(int resultCode, @Nullable Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}

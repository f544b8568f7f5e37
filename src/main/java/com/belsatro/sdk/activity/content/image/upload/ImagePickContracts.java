package com.belsatro.sdk.activity.content.image.upload;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Holds the constant passed when the gallery pick is launched from BelsatroSelectImageFragment.
 */
public abstract class ImagePickContracts {

    public static final ActivityResultContracts.PickVisualMedia.ImageOnly pickContract = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
}

/*
 * Contract for records that show an image: each gives its image, that image's key, and image
 * choosers with or without a target size.
 */
package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.image.BelsatroImageSize;

/**
 * Data that shows an image.
 */
public interface ImageIdentifierInterface {

    BelsatroImageData getImage();

    String getImageKey();

    ImageChooser getImageChooser();

    ImageChooser getImageChooser(BelsatroImageSize size);
}

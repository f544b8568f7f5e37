package com.belsatro.sdk.util.engine;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Reads an image crop of the content styles ("fill", "fit", "stretch", "center", or a scale type
 * name such as "center_crop") as an ImageView scale type; null when unknown.
 */
public final class ScaleTypeHelper {
    private ScaleTypeHelper() {
    }

    @Nullable
    public static ImageView.ScaleType scaleType(@Nullable String scaleType) {
        if (scaleType == null) return null;
        String name = scaleType.trim().toLowerCase(Locale.US);
        switch (name) {
            case "fill":
            case "crop":
            case "aspect_fill":
                return ImageView.ScaleType.CENTER_CROP;
            case "fit":
            case "aspect_fit":
                return ImageView.ScaleType.FIT_CENTER;
            case "stretch":
                return ImageView.ScaleType.FIT_XY;
            default:
                try {
                    return ImageView.ScaleType.valueOf(name.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }
}

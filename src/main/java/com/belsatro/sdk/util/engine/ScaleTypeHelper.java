/*
 * Trims the string and upper-cases it for valueOf, and catches the failure so that unknown names
 * give null.
 */
package com.belsatro.sdk.util.engine;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Reads an image crop of the content styles (a scale type name such as "center_crop", in any
 * case) as an ImageView scale type; null when unknown.
 */
public final class ScaleTypeHelper {
    private ScaleTypeHelper() {
    }

    @Nullable
    public static ImageView.ScaleType scaleType(@Nullable String scaleType) {
        if (scaleType == null) return null;
        try {
            // Locale.US keeps upper-casing the same under every device locale; " fit_xy " becomes
            // FIT_XY.
            return ImageView.ScaleType.valueOf(scaleType.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

package com.belsatro.sdk.service.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Image view of the image service: keeps an aspect ratio when given one and may let touches pass
 * through to the views under it.
 */
public class BelsatroImageView extends BelsatroModifiableImageView {
    private boolean passTouchThrough = true;

    public BelsatroImageView(@NonNull Context context) {
        super(context);
    }

    public BelsatroImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPassTouchTrough(boolean passTouchThrough) {
        this.passTouchThrough = passTouchThrough;
    }

    /**
     * Width to height ratio of the image; 0 or less lets the view measure freely.
     */
    public void setImageScale(double ratio) {
        setAspectRatio(ratio > 0 ? (float) ratio : NO_ASPECT_RATIO_LOCK);
        requestLayout();
    }

    public boolean performImageClick() {
        return performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passTouchThrough && !hasOnClickListeners()) return false;
        return super.onTouchEvent(event);
    }
}

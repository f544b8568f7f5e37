/*
 * Clips each child drawn in this MaterialCardView to a path built from the background drawable,
 * but only when clipToOutline and clipChildren are both on and a background exists.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.android.material.card.MaterialCardView;

public class BelsatroCardView extends MaterialCardView {

    /**
     * Reused on every draw; reset() clears the previous child's path.
     */
    private final Path path = new Path();
    private final Rect clipRect = new Rect();

    public BelsatroCardView(Context context) {
        super(context);
    }

    public BelsatroCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Saving first lets restoreToCount drop this clip, so the next child starts with the
        // canvas clip it had before.
        int id = canvas.save();
        canvas.getClipBounds(clipRect);
        path.reset();
        if (getClipToOutline() && getClipChildren() && getBackground() != null) {
            BelsatroUtil.view().clipByDrawable(getBackground(), path, clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        }
        // An empty path, as when the conditions above fail, adds no clip.
        if (!path.isEmpty()) {
            canvas.clipPath(path);
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(id);
        return result;
    }
}

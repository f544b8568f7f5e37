/*
 * A linear layout that, once corner radii are set, clips each child's drawing to a rounded
 * rectangle covering the whole layout. setCornerRadii converts the four dp values to pixels and
 * invalidates. drawChild rebuilds the clip path from the current width and height on every child
 * draw, so a size change needs no extra step.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Linear layout that clips its children to its corner radii.
 */
public class BelsatroLinearLayout extends LinearLayout implements BelsatroCornerRadiusViewGroup {

    /**
     * Path and rect are reused across draws, so drawChild allocates nothing.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Eight values, an x and a y radius per corner in the order top-left, top-right, bottom-right,
     * bottom-left, as Path.addRoundRect reads them; null means no clipping.
     */
    private float[] radii;

    public BelsatroLinearLayout(Context context) {
        super(context);
    }

    public BelsatroLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCornerRadii(BelsatroRectangle cornerRadii) {
        if (cornerRadii == null) {
            radii = null;
        } else {
            float tl = BelsatroUtil.view().dpToPx(cornerRadii.getLeft());
            float tr = BelsatroUtil.view().dpToPx(cornerRadii.getTop());
            float br = BelsatroUtil.view().dpToPx(cornerRadii.getRight());
            float bl = BelsatroUtil.view().dpToPx(cornerRadii.getBottom());
            // Each corner repeats one value as both its x and y radius, so the corners are quarter
            // circles, not ellipses.
            radii = new float[]{tl, tl, tr, tr, br, br, bl, bl};
        }
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (radii == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        // Saving and restoring around each child keeps one child's clip from narrowing the canvas
        // for the next.
        int id = canvas.save();
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.clipPath(path);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(id);
        return result;
    }
}

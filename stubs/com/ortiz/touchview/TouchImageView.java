// Stand-in for com.ortiz.touchview.TouchImageView (MikeOrtiz/TouchImageView), which no registry here
// serves: an ImageView that zooms with a pinch or a double tap and pans while zoomed; a single tap
// is a click.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    /**
     * The zoom limit is fixed here, while TouchImageView lets a host change its maximum zoom with
     * setMaxZoom, which this stub lacks.
     */
    private static final float MAX_ZOOM = 4f;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private float currentZoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (currentZoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(2.5f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (currentZoom <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    public void resetZoom() {
        currentZoom = 1f;
        zoom.reset();
        applyMatrix();
    }

    private void zoomBy(float factor, float x, float y) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, currentZoom * factor));
        factor = target / currentZoom;
        currentZoom = target;
        zoom.postScale(factor, factor, x, y);
        applyMatrix();
    }

    // Fits the drawable in the view (centre inside), then applies the zoom, kept within the view.
    private void applyMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        base.setRectToRect(src, new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        Matrix m = new Matrix(base);
        m.postConcat(zoom);
        RectF r = new RectF(src);
        m.mapRect(r);
        float dx = r.width() <= vw ? (vw - r.width()) / 2 - r.left : Math.min(0, Math.max(vw - r.right, -r.left));
        float dy = r.height() <= vh ? (vh - r.height()) / 2 - r.top : Math.min(0, Math.max(vh - r.bottom, -r.top));
        zoom.postTranslate(dx, dy);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoom != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (currentZoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}

/*
 * Shifts the drawable of an image view vertically as the view moves on screen, giving a parallax
 * effect. While attached, the view listens for scroll changes in its view tree. On each change it
 * finds its on-screen top, adjusted by the status bar height and a top offset, and turns that into
 * a vertical move scaled by parallax. onDraw applies that move, then clips and recentres the
 * CENTER_CROP image. The parallax amount comes from attributes or setters, becomes half the
 * measured height in auto mode, and onSizeChanged caps it at half the height.
 */
package com.belsatro.sdk.util.view.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;

public class BelsatroParallaxImageView extends AppCompatImageView implements ViewTreeObserver.OnScrollChangedListener {
    private static final String TAG = "ParallaxImageView";
    /**
     * Reused in every onDraw to hold the drawable's bounds after the image matrix has been
     * applied.
     */
    private final RectF imageHelperRect = new RectF();
    private final int targetHeight = -1;
    private int statusBarHeight = 0;
    private final int[] location = new int[2];
    private int topOffset = 0;
    private int parallax = 0;
    /**
     * The vertical draw offset set by onScrollChanged and applied in onDraw, in pixels.
     */
    private float move = 0;
    private int windowHeight = 0;
    private boolean autoParallax = false;

    public BelsatroParallaxImageView(Context context) {
        super(context);
        init(context, null);
    }

    public BelsatroParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BelsatroParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int w = displayMetrics.widthPixels;
        windowHeight = displayMetrics.heightPixels;

        // onDraw's clipping and recentring rely on this scale type.
        setScaleType(ScaleType.CENTER_CROP);

        Rect rect = new Rect();
        if (context instanceof Activity) {
            Window window = ((Activity)context).getWindow();
            View topView = window.getDecorView();
            topView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
            // Only an Activity context gives a window, so other contexts keep 0 unless the
            // statusBarHeight attribute sets it. The larger of the visible frame top and the
            // platform dimension is kept.
            statusBarHeight = Math.max(getStatusBarHeight(), statusBarHeight);
        }

        if (attrs != null) {
            TypedArray styledAttributes = null;
            try {
                styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BelsatroParallaxImageView, 0, 0);
                if (styledAttributes == null) return;
                // getIndexCount counts only the attributes actually present, so any attribute left
                // out of the XML keeps its field default.
                for (int i = 0; i < styledAttributes.getIndexCount(); i++) {
                    int attrId = styledAttributes.getIndex(i);
                    if (attrId == R.styleable.BelsatroParallaxImageView_topOffset) {
                        topOffset = styledAttributes.getDimensionPixelSize(attrId, 0);
                    } else if (attrId == R.styleable.BelsatroParallaxImageView_parallax) {
                        parallax = styledAttributes.getDimensionPixelSize(attrId, 0);
                    } else if (attrId == R.styleable.BelsatroParallaxImageView_statusBarHeight) {
                        statusBarHeight = styledAttributes.getDimensionPixelSize(attrId, statusBarHeight);
                    } else if (attrId == R.styleable.BelsatroParallaxImageView_autoParallax) {
                        autoParallax = styledAttributes.getBoolean(attrId, autoParallax);
                    }
                }

            } finally {
                if (styledAttributes != null) styledAttributes.recycle();
            }

            QLog.d(TAG, "parallax from attr: %d", parallax);

            setParallaxTopOffset(topOffset);
            setParallax(parallax);
            // During construction nothing has been measured yet, so in auto mode onMeasure later
            // replaces parallax with half the measured height.
            setAutoParallax(autoParallax);
        }
    }

    public int getStatusBarHeight() {
        @SuppressLint("InternalInsetResource")
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver vto = getViewTreeObserver();

        if (vto != null) {
            // Registered on attach and removed on detach, so a detached view gets no scroll
            // callbacks.
            vto.addOnScrollChangedListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ViewTreeObserver vto = getViewTreeObserver();

        if (vto != null) {
            vto.removeOnScrollChangedListener(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // With no parallax, move is not applied, even if a value is left over from earlier.
        if (parallax > 0) canvas.translate(0, move);
        if (getDrawable() != null) {
            imageHelperRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(imageHelperRect);

            // Half of the amount by which the drawn image is taller than the view. For example, an
            // image drawn 600 high in a view 400 high gives (600 - 400) / 2 = 100. The clip bottom
            // is raised by that amount and the content is shifted down by it.
            float clipYTranslation = (imageHelperRect.height() - getHeight());
            clipYTranslation = 0.5f * clipYTranslation;
            canvas.clipRect(imageHelperRect.left, imageHelperRect.top, imageHelperRect.right,
                    imageHelperRect.bottom - clipYTranslation);
            canvas.translate(0, clipYTranslation);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            // When the view's bounds change, the move is recomputed from the new screen position
            // before the parent lays out.
            onScrollChanged();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (autoParallax) {
            // For example, a measured height of 300 gives a parallax of 150.
            parallax = (int)(getMeasuredHeight() * 0.5f);
        }
    }

    @Override
    public void onScrollChanged() {
        if (parallax > 0) {
            getLocationOnScreen(location);
            // The y position is measured from below the status bar and the top offset.
            location[1] -= statusBarHeight + topOffset;
            final float height = getHeight();
            //Should parallax
            if (!(location[1] + height < 0) && !(location[1] > windowHeight)) {
                // For example, with height 400 and parallax 200, y = 100 gives move -50 and y =
                // -200 gives move 100.
                move = -(location[1] / height * parallax);
                postInvalidate();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final int halfHeight = h / 2;

        // Caps parallax at half the new height. For example, h = 300 with parallax 200 gives 150.
        if (parallax > halfHeight) {
            parallax = halfHeight;
            postInvalidate();
        }
    }

    public void setAutoParallax(boolean autoParallax) {
        this.autoParallax = autoParallax;

        if (autoParallax) {
            // The layout request leads to onMeasure, which replaces this value with half the
            // measured height.
            parallax = getMeasuredHeight();
            requestLayout();
        }
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setParallax(int parallax) {
        this.parallax = parallax;
        // postInvalidate lets these setters be called from threads other than the UI thread.
        postInvalidate();
    }

    public void setParallaxTopOffset(int offset) {
        topOffset = offset;
        postInvalidate();
    }

    public void setStatusBarHeight(int height) {
        this.statusBarHeight = height;
        postInvalidate();
    }
}

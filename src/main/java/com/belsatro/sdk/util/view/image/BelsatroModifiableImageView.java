/*
 * Draws an image view, built on the Lottie view, that can clip its content to a circle, shift and
 * clip a bitmap that is not square, or fix its measured size to a width:height ratio. Every
 * constructor reads the modifier flags and the ratio from XML attributes, and the public setters
 * can change them later. onMeasure forces equal sides for the circle flag and otherwise applies
 * the ratio. onDraw builds a clip into the reused Path, applies the square crop, lets the parent
 * draw, then restores the canvas so the clips and the translation do not reach later drawing.
 */
package com.belsatro.sdk.util.view.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.SimpleViewUtilEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroModifiableImageView extends LottieAnimationView {
    /**
     * onMeasure applies the ratio only when it is above zero, so this value, or any value at or
     * below zero, leaves the parent's measurement unchanged.
     */
    public static final float NO_ASPECT_RATIO_LOCK = -1.0f;
    public static final int NO_MODIFIERS = 0;
    /**
     * The flags are bits and can be combined: CIRCLE_MODIFIER is 1, SQUARE_MODIFIER is 2, and 3
     * turns both on.
     */
    @IntDef(flag = true, value = {NO_MODIFIERS, CIRCLE_MODIFIER, SQUARE_MODIFIER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Modifier {}
    public static final int CIRCLE_MODIFIER = 1;
    public static final int SQUARE_MODIFIER = 1 << 1;
    /**
     * Reset at the start of every onDraw, so nothing from the previous frame's clip stays in it.
     */
    private final Path path = new Path();
    private @Modifier int imageModifiers;
    private final Rect clipRect = new Rect();
    private final RectF helperRect = new RectF();
    private float aspectRatio = NO_ASPECT_RATIO_LOCK;

    public BelsatroModifiableImageView(@NonNull Context context) {
        super(context);
        init();
        readAttributes(null);
    }

    public BelsatroModifiableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(attrs);
    }

    public BelsatroModifiableImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttributes(attrs);
    }

    private void init() {

    }

    /**
     * Only a BitmapDrawable yields a bitmap. Any other drawable returns null, and onDraw then
     * skips the square crop.
     */
    private @Nullable Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        return null;
    }

    /**
     * True only when every bit of the argument is set, so NO_MODIFIERS (0) always matches. For
     * example, with flags 3 the circle check gives 3 & 1 == 1, which is true.
     */
    private boolean hasImageModifiers(@Modifier int modifier) {
        return (imageModifiers & modifier) == modifier;
    }

    private void readAttributes(@Nullable AttributeSet attributeSet) {
        // A null attribute set still yields a TypedArray of defaults, so code-only construction
        // ends with no modifiers and no ratio lock.
        TypedArray attrs = getContext().obtainStyledAttributes(attributeSet, R.styleable.BelsatroModifiableImageView);
        try {
            setImageModifiers(attrs.getInteger(R.styleable.BelsatroModifiableImageView_imageModifiers, NO_MODIFIERS));
            setAspectRatio(attrs.getString(R.styleable.BelsatroModifiableImageView_aspectRatio));
        } finally {
            attrs.recycle();
        }
    }

    /**
     * The aspect ratio string is parsed.
     *
     * In-between spaces are ignored. Integers or rational numbers are allowed.
     * @param aspectRatio 16:9 16 : 9 4.2:5.3
     */
    private void setAspectRatio(@Nullable String aspectRatio) {
        if (CTextUtils.isEmpty(aspectRatio)) {
            setAspectRatio(NO_ASPECT_RATIO_LOCK);
            return;
        }
        // "16:9" splits into two parts. "16" gives one part and "1:2:3" gives three, and both
        // disable the lock.
        String[] split = aspectRatio.split(":");
        if (split.length != 2) {
            setAspectRatio(NO_ASPECT_RATIO_LOCK);
            return;
        }
        try {
            // Float.parseFloat trims surrounding whitespace, which is why " 16 " and " 9" parse.
            // "4.2:5.3" gives about 0.79.
            float w = Float.parseFloat(split[0]);
            float h = Float.parseFloat(split[1]);
            // Float division does not throw: "4:0" stores Infinity, and "0:0" stores NaN, which
            // fails the > 0 check in onMeasure.
            setAspectRatio(w/h);
        } catch (NumberFormatException e) {
            setAspectRatio(NO_ASPECT_RATIO_LOCK);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // All clips and the translation below are undone by restoreToCount after the parent has
        // drawn.
        int saveCount = canvas.save();
        canvas.getClipBounds(clipRect);

        path.reset();

        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        if (hasImageModifiers(CIRCLE_MODIFIER)) {
            final int horizontalRadius = getPaddingLeft() + getPaddingRight();
            final int verticalRadius = getPaddingTop() + getPaddingBottom();
            // The diameter is the smaller side after padding, but the centre is the view's centre.
            // For example, 200x100 with 10px padding on every side gives min(180, 80) = 80, so a
            // radius of 40 at (100, 50).
            int approximateRadius = Math.min(width - horizontalRadius, height - verticalRadius);
            path.addCircle(width * 0.5f, height * 0.5f, approximateRadius * 0.5f, Path.Direction.CCW);
        } else if (getClipToOutline() && getBackground() != null) {
            BelsatroUtil.view().clipByDrawable(
                    getBackground(), path, clipRect.left, clipRect.top, clipRect.right, clipRect.bottom
            );
        }

        // An empty path means no shape was produced, so the canvas is not clipped to it.
        if (!path.isEmpty()) {
            canvas.clipPath(path);
        }

        if (hasImageModifiers(SQUARE_MODIFIER)) {
            Bitmap imageBitmap = getImageBitmap();
            if (imageBitmap != null) {
                // The crop is skipped only when both the view and the bitmap are square.
                if (width != height || imageBitmap.getWidth() != imageBitmap.getHeight()) {
                    helperRect.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
                    // The bitmap bounds are mapped through the image matrix, so helperRect holds
                    // where the scaled image actually lands in the view.
                    getImageMatrix().mapRect(helperRect);

                    float clipYTranslation = (height - (getPaddingTop() + getPaddingBottom()));
                    // Half of the amount by which the drawn image is taller than the padded
                    // content area. For example, an image drawn 300 high in a view 220 high with
                    // 10px top and bottom padding gives (300 - 200) / 2 = 50.
                    clipYTranslation = (helperRect.height() - clipYTranslation) * 0.5f;
                    canvas.clipRect(
                            getPaddingStart(), helperRect.top - clipYTranslation,
                            getRight() - getPaddingEnd(), helperRect.bottom - getPaddingBottom(),
                            Region.Op.INTERSECT
                    );
                    // The content is shifted down by the same half-overflow that the clip top was
                    // raised by.
                    canvas.translate(0.0f, clipYTranslation);
                }
            }
        }

        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measurement runs first, so its sizes are available to both branches below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (hasImageModifiers(CIRCLE_MODIFIER)) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int toMeasure;
            // When one side measured zero, the other side is used, so 300x0 becomes 300x300 rather
            // than 0x0.
            if (width == 0) toMeasure = height;
            else if (height == 0) toMeasure = width;
            else toMeasure = Math.min(width, height);

            // The measurement is run again with equal exact specs, and that pass replaces the
            // first result.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(toMeasure, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(toMeasure, MeasureSpec.EXACTLY)
            );
        } else {
            if (aspectRatio > 0) {
                // The returned array is applied as width then height. Only the width spec and the
                // ratio are passed.
                int[] measuredSize = BelsatroVideoView.measureForAspect(
                        this, widthMeasureSpec, aspectRatio
                );
                setMeasuredDimension(measuredSize[0], measuredSize[1]);
            }
        }
    }

    public void setImageModifiers(int imageModifiers) {
        this.imageModifiers = imageModifiers;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }
}

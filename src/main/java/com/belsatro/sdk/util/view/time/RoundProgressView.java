/*
 * A view that draws a full ring in the secondary colour and, over it, an arc in the main colour
 * that starts at the top. The arc's sweep is the progress clamped to 0..1. setProgress jumps to a
 * value and cancels any running animation, while animateProgress animates from the current value.
 * The stroke width defaults to 4 dp.
 */
package com.belsatro.sdk.util.view.time;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing progress 0..1 clockwise from the top over a secondary-coloured track.
 */
public class RoundProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private int color = Color.BLACK;
    private int secondaryColor = Color.LTGRAY;
    private int progressWidth;
    private ValueAnimator animator;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels, truncated to an int.
        progressWidth = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        if (animator != null) animator.cancel();
        // Not clamped here; values outside 0..1 are stored and clamped only when drawn.
        this.progress = progress;
        invalidate();
    }

    public void animateProgress(float target) {
        if (animator != null) animator.cancel();
        // Starts from the current value, so an interrupted animation continues from where it
        // stopped rather than jumping.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by half the stroke so that the stroke stays inside the padding; for
        // example, width 100, no padding and stroke 8 give left 4 and right 96.
        float half = progressWidth / 2f;
        rect.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(secondaryColor);
        canvas.drawArc(rect, 0, 360, false, paint);
        paint.setColor(color);
        // -90 degrees is the top, and a positive sweep runs clockwise. For example, progress 0.25
        // sweeps 90 degrees, from the top to the right, and 1.7 is clamped to a full ring.
        canvas.drawArc(rect, -90, 360 * Math.max(0f, Math.min(progress, 1f)), false, paint);
    }
}

/*
 * A view that draws pageCount dots centered in one row, all in one color, with the selected index
 * fully opaque and the rest at alpha 90. onMeasure picks a small default height and a width that
 * grows with the page count. onDraw sizes the dots to whichever of width and height is tighter.
 * Nothing is drawn for zero or one page.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * Row of page dots; the selected page is drawn full, the others faded.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    /**
     * Not range checked; an index outside 0 to pageCount - 1 leaves every dot faded.
     */
    private int selectedPage;
    @ColorInt
    private int color = Color.BLACK;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(pageCount, 0);
        invalidate();
    }

    public void selectPage(int page) {
        this.selectedPage = page;
        invalidate();
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 1) {
            return;
        }
        // Each dot takes a slot three radii wide, so the diameter is the height or a third of the
        // width per page, whichever is smaller. For example, width 90, height 8 and 5 pages give
        // min(8, 6) / 2 = radius 3.
        float radius = Math.min(getHeight(), getWidth() / (pageCount * 3f)) / 2f;
        float step = radius * 3f;
        // Centers the row by putting half the leftover width before the first center; with the
        // numbers above, step is 9 and start is (90 - 36) / 2 = 27.
        float start = (getWidth() - step * (pageCount - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            // setColor also resets the alpha, so the alpha has to be set after it for every dot.
            paint.setColor(color);
            paint.setAlpha(i == selectedPage ? 255 : 90);
            canvas.drawCircle(start + step * i, cy, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // 8 dp in pixels: the height used when the parent gives no size, and the cap when it gives
        // only a maximum.
        int defaultHeight = (int) (8 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height == 0) {
            height = defaultHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, defaultHeight);
        }
        // Asks for 1.5 heights of width per page, counting at least one page. For example, height
        // 16 and 4 pages ask for 96, which resolveSize then fits to the width spec.
        int width = (int) (height * 1.5f * Math.max(pageCount, 1));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }
}

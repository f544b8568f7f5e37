/*
 * Adds a flag that is checked before each touch reaches the scroll handling. When the flag is
 * false, both touch methods return false without calling super.
 */
package com.belsatro.sdk.util.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose user scrolling can be turned off (code can still scroll it).
 */
public class BelsatroHorizontalScrollView extends HorizontalScrollView {
    /**
     * Starts true, so the view scrolls like a plain HorizontalScrollView until
     * setScrollingEnabled(false) is called.
     */
    private boolean scrollingEnabled = true;

    public BelsatroHorizontalScrollView(Context context) {
        super(context);
    }

    public BelsatroHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the view from taking the gesture away from its children, which
        // still get their touches.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off the event is not consumed, so it goes back to the parent; scrollTo
        // and smoothScrollTo are left alone.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}

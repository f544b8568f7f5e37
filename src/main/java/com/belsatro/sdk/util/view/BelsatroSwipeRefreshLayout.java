/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it finds the gesture mostly
 * horizontal, so the child keeps it. The decision is made in onInterceptTouchEvent from where the
 * finger went down, and it holds until the next touch down resets it.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh layout that leaves mostly horizontal drags to its content (maps, pagers).
 */
public class BelsatroSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * The platform's minimum drag distance in pixels; shorter moves never count as horizontal.
     */
    private final int touchSlop;
    private float startX, startY;
    private boolean horizontalDrag;

    public BelsatroSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BelsatroSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - startX);
                // Once set, the flag holds for the rest of the gesture even if it turns vertical.
                // For example, with a slop of 24, a move of dx 40 and dy 10 counts as horizontal,
                // while dx 20 does not yet.
                if (horizontalDrag || (dx > touchSlop && dx > Math.abs(ev.getY() - startY))) {
                    horizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}

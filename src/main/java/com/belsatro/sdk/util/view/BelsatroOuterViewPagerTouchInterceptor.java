/*
 * A touch listener for the RecyclerView inside a nested pager that decides, gesture by gesture,
 * whether the parent view may intercept. It claims the gesture on touch down. On each move it
 * keeps a mostly horizontal drag with the inner list only while that list can still scroll that
 * way, and hands vertical drags back. It never consumes events itself.
 */
package com.belsatro.sdk.util.view;

import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Set on the RecyclerView of an inner ViewPager2: keeps the outer pager from taking horizontal
 * drags the inner one can still scroll, and lets it have the rest.
 */
public class BelsatroOuterViewPagerTouchInterceptor implements RecyclerView.OnItemTouchListener {
    /**
     * Where the current gesture went down; every move is measured from here.
     */
    private float startX, startY;

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        ViewParent parent = rv.getParent();
        if (parent == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = e.getX();
                startY = e.getY();
                // Claims the gesture at once, so the parent cannot take it before the direction is
                // known.
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - startX;
                float dy = e.getY() - startY;
                if (Math.abs(dx) > Math.abs(dy)) {
                    // A finger moving left (dx < 0) scrolls forward, direction 1. For example, dx
                    // = -30 on the inner list's last page makes canScrollHorizontally(1) false, so
                    // the parent may intercept and page.
                    parent.requestDisallowInterceptTouchEvent(rv.canScrollHorizontally(dx < 0 ? 1 : -1));
                } else if (Math.abs(dy) > 0) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

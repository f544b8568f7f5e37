/*
 * Keeps an enclosing ViewPager2 from taking a gesture that the web page should scroll. On attach,
 * the view walks up its parent chain and keeps a weak reference to the nearest ViewPager2. During
 * a touch it records the down point and turns pager input off once a move passes the vertical or
 * horizontal thresholds. It turns pager input back on at up or cancel. The isVp2Disabled flag
 * makes each gesture switch the pager off and back on at most once.
 */
package com.belsatro.sdk.util.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.service.log.QLog;

import java.lang.ref.WeakReference;

/**
 * WebView which disables ViewPager2 swiping while the web content is being scrolled
 */
public class BelsatroWebView extends WebView {

    private static final String TAG = "C-WebView";
    /**
     * Down position of the current gesture, in view coordinates; each move measures its travel
     * from this point.
     */
    private float startX;
    private float startY;
    /**
     * True while this view has turned pager input off for the current gesture, so up or cancel
     * knows it must turn it back on.
     */
    private boolean isVp2Disabled = false;
    /**
     * Weak so this view does not keep the pager alive; null when no ViewPager2 ancestor was found
     * at the last attach.
     */
    private WeakReference<ViewPager2> weakViewPager = null;

    public BelsatroWebView(@NonNull Context context) {
        super(context);
    }

    public BelsatroWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public static ViewPager2 findViewPager2(@NonNull View view) {
        ViewParent parent = view.getParent();
        if(parent instanceof ViewPager2) {
            return (ViewPager2) parent;
        }
        if(parent instanceof View) {
            return findViewPager2((View)parent);
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up on every attach, so moving the view into or out of a pager updates the
        // reference.
        ViewPager2 viewPager2 = findViewPager2(this);
        if(viewPager2 != null) {
            QLog.d(TAG, "Inside ViewPager");
            weakViewPager = new WeakReference<>(viewPager2);
        }
        else {
            weakViewPager = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startX = ev.getX();
                startY = ev.getY();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if(weakViewPager != null && !isVp2Disabled) {
                    float deltaX = startX - ev.getX();
                    float absX = Math.abs(deltaX);
                    float absY = Math.abs(ev.getY() - startY);
                    // Vertical travel over 100 px claims the gesture on its own; horizontal travel
                    // claims it only if the page can still scroll that way, beats the vertical
                    // travel and exceeds 50 px. Example: a finger moving from x=300 to x=220 gives
                    // deltaX=80; a positive value asks whether the content can scroll toward
                    // larger scrollX.
                    if(absY > 100f || (canScrollHorizontally((int)deltaX) && absX > absY && absX > 50f)) {
                        ViewPager2 viewPager2 = weakViewPager.get();
                        if(viewPager2 != null) {
                            viewPager2.setUserInputEnabled(false);
                        }
                        // Set even when the pager was already collected, so the threshold checks
                        // stop for the rest of this gesture.
                        isVp2Disabled = true;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (weakViewPager != null && isVp2Disabled) {
                    ViewPager2 viewPager2 = weakViewPager.get();
                    if(viewPager2 != null) {
                        viewPager2.setUserInputEnabled(true);
                    }
                    isVp2Disabled = false;
                }
            }
            break;
        }
        // Every event still goes to the WebView, whatever the pager state, and its result is
        // returned.
        return super.onTouchEvent(ev);
    }
}

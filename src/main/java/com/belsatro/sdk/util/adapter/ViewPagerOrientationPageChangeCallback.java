/*
 * Keeps a ViewPager2 on its selected page when the configuration changes, for example on rotation.
 * attach registers one instance both as the pager's page-change callback and as an application
 * component callback. onPageSelected records each selected page, onConfigurationChanged copies
 * that page and adds a layout listener, and onLayoutChange restores the copy without animation
 * once the pager is laid out again. The pager and context are held weakly, and any callback that
 * finds the pager gone detaches the instance from both sources.
 */
package com.belsatro.sdk.util.adapter;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.lang.ref.WeakReference;

public class ViewPagerOrientationPageChangeCallback extends ViewPager2.OnPageChangeCallback implements ComponentCallbacks, View.OnLayoutChangeListener {

    private final WeakReference<ViewPager2> weakViewPager;
    private final WeakReference<Context> weakContext;

    private ViewPagerOrientationPageChangeCallback(WeakReference<ViewPager2> weakViewPager, WeakReference<Context> weakContext) {
        this.weakViewPager = weakViewPager;
        this.weakContext = weakContext;
    }

    public static void attach(ViewPager2 viewPager2) {
        // The application context is used so that configuration changes reach the callback for the
        // whole application, not only for one activity.
        Context appContext = viewPager2.getContext().getApplicationContext();
        ViewPagerOrientationPageChangeCallback instance = new ViewPagerOrientationPageChangeCallback(new WeakReference<>(viewPager2), new WeakReference<>(appContext));
        viewPager2.unregisterOnPageChangeCallback(instance);
        viewPager2.registerOnPageChangeCallback(instance);
        appContext.unregisterComponentCallbacks(instance);
        appContext.registerComponentCallbacks(instance);
    }

    private void detach() {
        ViewPager2 viewPager2 = weakViewPager.get();
        Context appContext = weakContext.get();

        if (viewPager2 != null) {
            viewPager2.unregisterOnPageChangeCallback(this);
        }

        if (appContext != null) {
            appContext.unregisterComponentCallbacks(this);
        }
    }

    private int viewPagerPosition;
    private int realViewPagerPosition;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Copies the last recorded page before the relayout; onLayoutChange restores this copy
        // rather than whatever is recorded afterwards.
        realViewPagerPosition = viewPagerPosition;
        View view = weakViewPager.get();
        if (view == null) {
            detach();
            return;
        }

        // Removing before adding keeps a single layout listener when several configuration changes
        // arrive before a layout.
        view.removeOnLayoutChangeListener(this);
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewPager2 viewPager2 = weakViewPager.get();
        if (viewPager2 == null) {
            detach();
            return;
        }

        // The listener removes itself here, so it acts only on the first layout after each
        // configuration change.
        viewPager2.removeOnLayoutChangeListener(this);
        viewPager2.beginFakeDrag();
        viewPager2.endFakeDrag();
        viewPager2.setCurrentItem(realViewPagerPosition, false);
        // Brings the recorded page back in line with the page that was just restored.
        viewPagerPosition = realViewPagerPosition;
    }

    @Override
    public void onLowMemory() {
        ViewPager2 viewPager2 = weakViewPager.get();
        // Used only to detach once the pager has been garbage-collected; nothing else happens on
        // low memory.
        if (viewPager2 == null) {
            detach();
            return;
        }
    }

    @Override
    public void onPageSelected(int position) {
        ViewPager2 viewPager2 = weakViewPager.get();
        if (viewPager2 == null) {
            detach();
            return;
        }

        // Selections reported while a fake drag is in progress are not recorded, so they do not
        // replace the stored page.
        if (viewPager2.isFakeDragging()) {
            return;
        }
        viewPagerPosition = position;
    }
}

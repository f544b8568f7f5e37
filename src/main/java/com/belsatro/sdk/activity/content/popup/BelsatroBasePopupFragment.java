/*
 * Base for fragments shown as popups over a BelsatroScreenActivity. showPopup remembers the host
 * in a weak reference, saves the current status and navigation bar colours, turns both black and
 * asks the activity to show the fragment. closePopup restores the saved colours, falling back to
 * white when none was saved, and asks the activity to remove the fragment. A back press closes the
 * popup and reports the event as handled.
 */
package com.belsatro.sdk.activity.content.popup;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

public abstract class BelsatroBasePopupFragment extends BelsatroContentFragment {

    /**
     * Held weakly so an open popup does not keep its activity reachable; each use goes through
     * getWeakActivity and checks for null.
     */
    protected WeakReference<BelsatroScreenActivity> weakActivity;
    protected Integer oldStatusBarColor = null;
    protected Integer oldNavigationBarColor = null;

    public void setPopupWidth(View root) {
        if (root == null) {
            return;
        }
        int width = BelsatroUtil.view().getWindowWidth(root.getContext());
        ViewGroup.LayoutParams param = root.getLayoutParams();
        // The popup takes 90% of the window width, truncated to whole pixels: a 1080 px window
        // gives 972 px.
        param.width = (int) (width * 0.9);
        root.setLayoutParams(param);
    }

    public void changeNavColor(@ColorInt int color) {
        BelsatroBaseActivity activity = getWeakActivity();
        // If showPopup never ran or the activity has been collected, the colour change is skipped.
        if (activity == null) {
            return;
        }
        activity.setNavigationBarColor(color);
        activity.setStatusBarColor(color);
    }

    public void closePopup() {
        BelsatroScreenActivity activity = getWeakActivity();
        if (activity == null) {
            return;
        }
        activity.setNavigationBarColor(DefaultValues.orDefault(oldNavigationBarColor, Color.WHITE));
        activity.setStatusBarColor(DefaultValues.orDefault(oldStatusBarColor, Color.WHITE));
        activity.removePopup(this);
    }

    public void showPopup(@Nullable BelsatroScreenActivity activity) {
        if (activity == null) {
            return;
        }
        weakActivity = new WeakReference<>(activity);
        // The current colours must be read before changeNavColor overwrites them; otherwise
        // closePopup would restore black.
        this.oldStatusBarColor = BelsatroUtil.view().getStatusBarColor(activity);
        this.oldNavigationBarColor = BelsatroUtil.view().getNavigationBarColor(activity);

        changeNavColor(Color.BLACK);
        activity.showPopup(this);
    }

    public BelsatroScreenActivity getWeakActivity() {
        return weakActivity == null ? null : weakActivity.get();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    @Override
    public boolean onBackPressed() {
        closePopup();
        return true;
    }
}

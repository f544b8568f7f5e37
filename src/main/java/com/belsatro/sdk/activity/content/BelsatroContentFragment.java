/*
 * Base fragment for screen content hosted by BelsatroScreenActivity. onCreateView inflates the
 * subclass layout, calls onLayoutCreated and then the base class updateContent(), in that order.
 * The three-argument updateContent acts only when the host is a BelsatroScreenActivity, and it
 * supplies an empty Bundle when none is given. Loading and content phases, the toolbar, top-right
 * buttons, error popups and closing are forwarded to that activity. The UTM value given to setUTM
 * is kept so that onDestroy can remove it from the analytics service, and onDestroy also
 * unregisters the fragment as a popup listener.
 */
package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

/**
 * Subclasses supply the layout and the content update; most helpers act only when hosted by
 * BelsatroScreenActivity and otherwise return null or false, or do nothing.
 */
public abstract class BelsatroContentFragment extends BelsatroBaseFragment implements BelsatroScreenActivity.BelsatroContentListener {
    /**
     * Latest value passed to setUTM; it is still null in onDestroy if setUTM never ran.
     */
    private String currentUTM;

    /**
     * Does nothing when the fragment is detached or hosted by another activity.
     */
    private void removeContentListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            d("removing content listener");
            ((BelsatroScreenActivity) activity).removePopupListener(this);
        }
    }

    public abstract int getLayout();


    /**
     * A call whose argument is typed as BelsatroScreenActivity picks the overload at the end of
     * the class; both overloads go to setupShare.
     */
    public void shareNavigationData(BelsatroBaseActivity activity, BelsatroNavigationData data) {
        setupShare(activity, data);
    }

    public void addTopRightButton(BelsatroButtonConfig buttonConfig) {
        BelsatroScreenActivity activity = getScreenActivity();

        if (activity == null) return;
        activity.addTopRightButton(buttonConfig);
    }

    /**
     * When there is no screen activity, it falls back to the base fragment's finish().
     */
    public void closeActivity() {
        BelsatroScreenActivity activity = getScreenActivity();

        if (activity != null) {
            activity.closeActivity();
        } else {
            finish();
        }
    }

    /**
     * Logs a warning and returns null when the fragment is detached or hosted elsewhere, so
     * callers must check for null.
     */
    public BelsatroScreenActivity getScreenActivity() {
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) activity;
        }

        w("BelsatroContentFragment attached to other than BelsatroScreenActivity!");

        return null;
    }

    public BelsatroToolbar getToolbar() {
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            return ((BelsatroScreenActivity) activity).getToolbar();
        }

        return null;
    }

    /**
     * Reports false, meaning not loading, when no screen activity is available.
     */
    public boolean isLoadingPhase() {
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            return ((BelsatroScreenActivity) activity).isLoadingPhase();
        }

        w("isLoadingPhase() no activity available");
        return false;
    }

    public abstract void onLayoutCreated(View v, Bundle savedInstanceState);

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        layout = inflater.inflate(getLayout(), container, false);
        onLayoutCreated(layout, savedInstanceState);
        // Runs after onLayoutCreated so that subclasses have found their views before content is
        // filled in.
        updateContent();
        return layout;
    }

    @Override
    public void onDestroy() {
        d("onDestroy");
        // Runs before super.onDestroy while getActivity can still return the host.
        removeContentListener();
        BelsatroAnalyticService.removeUTM(currentUTM);
        super.onDestroy();
    }

    /**
     * Does nothing when the fragment is detached.
     */
    public void pressBack() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Empty by default; subclasses override it to receive popup results.
     */
    @Override
    public void onPopupActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Ready-made listeners that forward view clicks to the onOkClick and onCancelClick hooks,
     * which do nothing unless overridden.
     */
    protected final View.OnClickListener onOkClick = v -> onOkClick();
    protected final View.OnClickListener onCancelClick = v -> onCancelClick();

    @Override
    public void onOkClick() {

    }

    @Override
    public void onCancelClick() {

    }

    @Override
    public void onCloseClick() {

    }

    /**
     * Only the latest value is remembered, so onDestroy removes only that one.
     */
    public void setUTM(String utm) {
        this.currentUTM = utm;
        BelsatroAnalyticService.setUTM(utm);
    }

    /**
     * Adds the share button only when the host is a screen activity and data is non-null; the
     * button carries the navigation data.
     */
    public void setupShare(BelsatroBaseActivity activity, BelsatroNavigationData data) {
        if (activity instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity screenActivity = (BelsatroScreenActivity) activity;
            if (data != null)
                screenActivity.addTopRightButton(BelsatroButtonConfig.create("share")
                        .setImageRes(R.drawable.belsatro_ic_share_gray)
                        .setText(BelsatroSettings.getString(R.string.belsatro_share))
                        .setNavData(data));
        }
    }

    public void showError(int message) {
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity != null) {
            activity.showErrorPopup(message);
        }
    }

    /**
     * When there is no host yet, it falls back to delayed retries starting at 100 ms.
     */
    public void startContentPhase() {
        i("startContentPhase()");
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startContentPhase();
        } else {
            w("startContentPhase() no activity available");
            startContentPhaseWithDelay(100);
        }
    }

    /**
     * Worked from startContentPhase: delay 100 finds no host, waits 100 ms and retries with 200.
     * That run waits 200 ms and retries with 400. That run waits 400 ms and, since 400 is not
     * below 300, logs an error and stops. So the host is checked at about 0, 100 and 300 ms, and
     * the fragment gives up at about 700 ms.
     */
    public void startContentPhaseWithDelay(long delay) {
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            i("startContentPhaseWithDelay(%d)", delay);
            ((BelsatroScreenActivity) activity).startContentPhaseWithDelay(delay);
        } else {
            // Retry with a doubled delay until an activity is attached
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                w("startContentPhaseWithDelay(%d) no activity available", delay);

                if (delay < 300) {
                    startContentPhaseWithDelay(delay * 2);
                } else {
                    e("startContentPhaseWithDelay(%d) no activity, no more retry", delay);
                }
            }, delay);
        }
    }

    /**
     * Unlike startContentPhase, it does not retry when there is no host.
     */
    public void startLoadingPhase() {
        d("startLoadingPhase()");
        FragmentActivity activity = getActivity();

        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startLoadingPhase();
        } else {
            w("startLoadingPhase() no activity available");
        }
    }

    /**
     * Final so that subclasses implement only the screen-activity overload; calls from other hosts
     * are dropped without a log.
     */
    @Override
    public final void updateContent(BelsatroBaseActivity activity, View v, Bundle data) {
        if (activity instanceof BelsatroScreenActivity) {

            if (data == null) {
                w("BelsatroContentFragment.updateContent(): data Bundle is null");
                data = new Bundle();
            }

            updateContent((BelsatroScreenActivity) activity, data);
        }
    }

    /**
     * The Bundle is never null here, because the three-argument overload replaces null with an
     * empty one.
     */
    public abstract void updateContent(BelsatroScreenActivity activity, Bundle data);

    public void shareNavigationData(BelsatroScreenActivity activity, BelsatroNavigationData data) {
        setupShare(activity, data);
    }
}

/*
 * Gives subclassing activities shared plumbing. It tracks whether the activity is resumed, the
 * display size, and the title, subtitle and contest key from the launching intent. Back presses
 * flow from the dispatcher callback added in onCreate into handleOnBackPressed, which asks the
 * registered back listeners in order and finishes the activity when none consumes the press; the
 * home button takes the same route after asking the listeners' onUpClick. Activity results are
 * routed through a map of handlers keyed by request code. Fragment helpers commit with state loss
 * allowed and track the current fragment, and the d/e/i/w methods log under a per-class tag.
 */
package com.belsatro.sdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BelsatroBaseActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Defaults to the runtime subclass's simple name, so logs from the d/e/i/w helpers show the
     * concrete activity; setLogTag can replace it.
     */
    private String logTag = this.getClass().getSimpleName();
    /**
     * Registered as a callback in onResume and removed in onDestroy.
     */
    protected final BelsatroEventService eb = BelsatroEventService.getInstance();

    /**
     * True between onResume and onPause; setRunOnResume uses it to decide whether to run a task
     * now or defer it.
     */
    protected boolean activityOnTop = false;

    /**
     * Display size in pixels, filled in onCreate and refreshed in onConfigurationChanged.
     */
    protected int width;
    protected int height;

    /**
     * Read from the launch intent, then replaced by the saved value on recreation; of the three
     * extras, only this one is saved in onSaveInstanceState.
     */
    protected String contestKey = null;
    protected String title;
    protected String subTitle;

    /**
     * Guarded by synchronizing on the list itself in every method that touches it; iteration
     * follows registration order.
     */
    private final List<OnBackListener> onBackListeners = new ArrayList<>();
    /**
     * One handler per request code; adding again for a code replaces the earlier handler.
     */
    private final Map<Integer, OnBelsatroActivityResultHandler> activityResultListenerMap = new HashMap<>();
    /**
     * Set by changeFragment and cleared by removeFragment and onDestroy; addFragment leaves it
     * unchanged.
     */
    protected BelsatroBaseFragment currentFragment;
    /**
     * Current-thread time in ms of the first postpone call; non-null only while a postponed
     * transition is pending.
     */
    private Long postponeStartTime = null;
    /**
     * Holds at most one deferred task; a second call while the activity is not on top replaces the
     * first.
     */
    private Runnable runOnResume = null;
    /**
     * Last colors passed to the setters below, null until set.
     */
    protected Integer currentNavigationBarColor = null;
    protected Integer currentStatusBarColor = null;

    /**
     * Empty hooks for subclasses, taking the clicked view.
     */
    public void onOkClick(View v) {

    }

    public void onCancelClick(View v) {

    }

    /**
     * Asks listeners in registration order and stops at the first one whose onBackPressed returns
     * true; that result is returned, and an empty list gives false.
     */
    public boolean checkOnBackListeners() {
        synchronized (onBackListeners) {
            boolean consumed = false;
            for (OnBackListener onBackListener : onBackListeners) {
                // The assignment keeps the last answer, so the loop ends with true only when a
                // listener consumed the press.
                if (consumed = onBackListener.onBackPressed()) {
                    break;
                }
            }
            return consumed;
        }
    }

    public void addOnBackListener(OnBackListener listener) {
        synchronized (onBackListeners) {
            onBackListeners.add(listener);
        }
    }

    public void removeOnBackListener(OnBackListener listener) {
        synchronized (onBackListeners) {
            onBackListeners.remove(listener);
        }
    }

    /**
     * Shows a long-duration snackbar whose single action, labelled with the belsatro_ok string and
     * tinted with the primary color, just dismisses it.
     */
    public void showSnackBar(View view, String message) {
        Snackbar snackBar = Snackbar.make(view, message, BaseTransientBottomBar.LENGTH_LONG);
        snackBar.setActionTextColor(ContextCompat.getColor(this, R.color.belsatro_primary));
        String ok = BelsatroSettings.getString(R.string.belsatro_ok);
        snackBar.setAction(ok, v -> snackBar.dismiss());
        snackBar.show();
    }

    /**
     * The argument goes straight to the decor view as a color int; it is not resolved as a
     * resource id.
     */
    public void setBackgroundColor(int colorResource) {
        getWindow().getDecorView().setBackgroundColor(colorResource);
    }

    /**
     * Full screen also keeps the soft keyboard hidden; leaving full screen clears the flag and
     * returns the keyboard mode to unspecified.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The color is recorded in currentStatusBarColor before BelsatroUtil applies it.
     */
    public void setStatusBarColor(int color) {
        this.currentStatusBarColor = color;
        BelsatroUtil.view().setStatusBarColor(this, color);
    }

    public void setNavigationBarColor(int color) {
        this.currentNavigationBarColor = color;
        BelsatroUtil.view().setNavigationBarColor(this, color);
    }

    /**
     * When the activity is resumed the task is posted to the UI thread at once; otherwise it waits
     * for the next onResume.
     */
    public void setRunOnResume(Runnable runnable) {
        if (activityOnTop) {
            runOnUiThread(runnable);
        } else {
            runOnResume = runnable;
        }

    }

    /**
     * Finds the fragment currently placed in the given container.
     */
    public Fragment findFragment(int containerId) {
        return this.getSupportFragmentManager().findFragmentById(containerId);
    }

    public void addFragment(int containerId, BelsatroBaseFragment fragment) {
        this.addFragment(containerId, fragment, null, null);
    }

    public void addFragment(int containerId, BelsatroBaseFragment fragment, Integer enterAnim, Integer exitAnim) {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Custom animations apply only when both are given; a single null skips them.
            if (enterAnim != null && exitAnim != null) {
                ft.setCustomAnimations(enterAnim, exitAnim);
            }
            // Uses replace, so anything already in the container is removed rather than stacked.
            ft.replace(containerId, fragment);
            // commitAllowingStateLoss lets the commit proceed after state has been saved; an
            // IllegalStateException that is still thrown is logged as a warning.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            w(e, "Could not perform fragment add");
        }
    }

    public void removeFragment(Fragment fragment) {
        this.removeFragment(fragment, null, null);
    }

    public void removeFragment(Fragment fragment, Integer enterAnim, Integer exitAnim) {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (enterAnim != null && exitAnim != null) {
                ft.setCustomAnimations(enterAnim, exitAnim);
            }
            ft.remove(fragment);
            ft.commitAllowingStateLoss();

            // Clears the tracked fragment no matter which fragment was removed.
            this.currentFragment = null;
        } catch (IllegalStateException e) {
            w(e, "Could not perform fragment remove");
        }
    }

    public void changeFragment(int containerId, BelsatroBaseFragment fragment) {
        this.changeFragment(containerId, fragment, false);
    }

    public void changeFragment(int containerId, BelsatroBaseFragment fragment, boolean addBackStack) {
        this.changeFragment(containerId, fragment, null, null, addBackStack);
    }

    public void changeFragment(int containerId, BelsatroBaseFragment fragment, Integer enterAnim, Integer exitAnim) {
        this.changeFragment(containerId, fragment, enterAnim, exitAnim, false);
    }

    public void changeFragment(int containerId, BelsatroBaseFragment fragment, Integer enterAnim, Integer exitAnim, boolean addBackStack) {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (enterAnim != null && exitAnim != null) {
                ft.setCustomAnimations(enterAnim, exitAnim);
            }

            // A null fragment commits an empty transaction and sets currentFragment to null.
            if (fragment != null) {
                ft.replace(containerId, fragment);
                ft.detach(fragment);
                ft.attach(fragment);
                if(addBackStack) {
                    // Uses the fragment's tag as the back stack entry name.
                    ft.addToBackStack(fragment.getTag());
                }
            }
            ft.commitAllowingStateLoss();
            this.currentFragment = fragment;
        } catch (IllegalStateException e) {
            w(e, "Could not perform fragment change");
        }
    }

    /**
     * Shared end point of the dispatcher callback and onUpClick: finishes the activity unless a
     * back listener consumed the press.
     */
    public void handleOnBackPressed() {
        boolean consumed = this.checkOnBackListeners();
        if (!consumed) {
            finish();
        }
    }

    /**
     * Final, so every back press goes through super, which hands it to the
     * OnBackPressedDispatcher, where the callback added in onCreate calls handleOnBackPressed.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    public boolean isActivityOnTop() {
        return activityOnTop;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Re-reads the display size, since a configuration change such as rotation can change it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        Intent intent = getIntent();
        if (intent != null) {
            // Title and subtitle come only from the intent; a missing extra leaves the field null.
            title = intent.getStringExtra("intent_title");
            subTitle = intent.getStringExtra("intent_sub_title");
            contestKey = intent.getStringExtra("intent_contest_key");
        }
        // On recreation the saved contest key wins over the intent's, even when the saved value is
        // null.
        if (savedInstanceState != null) {
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        // Route back presses through the registered back listeners
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BelsatroBaseActivity.this.handleOnBackPressed();
            }
        });

        // Valid access token
        BelsatroSettings.user().checkAccessToken();
    }

    public void onResume() {
        super.onResume();
        activityOnTop = true;

        // Registered again on every resume; removal happens only in onDestroy.
        eb.addCallback(this);

        // Analytics
        BelsatroAnalyticService.sendUsageAnalytics();

        // Runs a task deferred by setRunOnResume once, then clears it so a later resume does not
        // repeat it.
        if (runOnResume != null) {
            this.runOnUiThread(runOnResume);
            runOnResume = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {

        // Lets onCreate restore the contest key when the activity is recreated.
        outState.putString("intent_contest_key", contestKey);
        super.onSaveInstanceState(outState);
    }

    /**
     * Gives each back listener's onUpClick a chance first, in order; if none returns true, falls
     * back to handleOnBackPressed, which then asks the listeners' onBackPressed.
     */
    public void onUpClick() {
        d("onUpClick()");
        synchronized (onBackListeners) {
            for (OnBackListener onBackListener : onBackListeners) {

                if (onBackListener.onUpClick()) {
                    return;
                }
            }
        }
        handleOnBackPressed();
    }

    public void onDestroy() {
        // Drops the fragment reference and the event callback before the platform teardown in
        // super.onDestroy.
        currentFragment = null;
        eb.removeCallback(this);
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        activityOnTop = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        d("onActivityResult[%d] result[%s]", requestCode, resultCode);

        // Example: with handlers for 5 and 7, a result for 5 reaches only the handler for 5, while
        // a result for 9 reaches both, in HashMap order; a code mapped to null gets no delivery at
        // all, because containsKey is true.
        OnBelsatroActivityResultHandler listener = activityResultListenerMap.get(requestCode);
        if (listener != null) {
            listener.onHandleActivityResult(requestCode, resultCode, data);
        } else if (!activityResultListenerMap.containsKey(requestCode)) {
            // No handler for this request code: forward the result to every registered handler
            for (Integer key : activityResultListenerMap.keySet()) {
                OnBelsatroActivityResultHandler channel = activityResultListenerMap.get(key);
                if (channel != null) {
                    channel.onHandleActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is consumed here and routed to onUpClick; other items go to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onUpClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * put replaces any handler already registered for the code.
     */
    public void addActivityResultListener(int call, OnBelsatroActivityResultHandler listener) {
        activityResultListenerMap.put(call, listener);
    }

    public void removeActivityResultListener(int call) {
        activityResultListenerMap.remove(call);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // A message whose what is 10 finishes the activity; every message, handled or not, reports
        // true.
        switch (msg.what) {
            case 10: {

                this.finish();
            }
        }

        return true;
    }

    @Override
    public void supportPostponeEnterTransition() {
        // Only the first of repeated postpones sets the start time, measured in current-thread
        // milliseconds.
        if (postponeStartTime == null) {
            postponeStartTime = SystemClock.currentThreadTimeMillis();
        }
        d("TestTime-supportPostponeEnterTransition");
        super.supportPostponeEnterTransition();
    }

    @Override
    public void supportStartPostponedEnterTransition() {
        // Without a recorded postpone this does nothing, not even super; with one it logs the
        // elapsed thread time, clears the mark and starts the transition.
        if (postponeStartTime != null) {
            d("TestTime-supportStartPostponedEnterTransition: %d",
                    SystemClock.currentThreadTimeMillis() - postponeStartTime);
            postponeStartTime = null;
            super.supportStartPostponedEnterTransition();
        }
    }

    /**
     * The d/e/w/i pairs differ only in the level number they pass to QLog.log (0, 1, 2 and 3), all
     * under logTag with QLog's debug setting.
     */
    public void d(String msg, Object... args) {
        QLog.log(null, logTag, msg, 0, QLog.getDebug(), args);
    }

    public void d(Throwable throwable, String msg, Object... args) {
        QLog.log(throwable, logTag, msg, 0, QLog.getDebug(), args);
    }

    public void e(String msg, Object... args) {
        QLog.log(null, logTag, msg, 1, QLog.getDebug(), args);
    }

    public void e(Throwable throwable, String msg, Object... args) {
        QLog.log(throwable, logTag, msg, 1, QLog.getDebug(), args);
    }

    public void i(String msg, Object... args) {
        QLog.log(null, logTag, msg, 3, QLog.getDebug(), args);
    }

    public void i(Throwable throwable, String msg, Object... args) {
        QLog.log(throwable, logTag, msg, 3, QLog.getDebug(), args);
    }

    public void w(String msg, Object... args) {
        QLog.log(null, logTag, msg, 2, QLog.getDebug(), args);
    }

    public void w(Throwable throwable, String msg, Object... args) {
        QLog.log(throwable, logTag, msg, 2, QLog.getDebug(), args);
    }

    /**
     * Null before the first changeFragment, after removeFragment and after onDestroy.
     */
    public BelsatroBaseFragment getCurrentFragment() {
        return currentFragment;
    }

}

/*
 * Base view that calls the subclass's onUpdate repeatedly on a Handler while isRunning is set.
 * startTimer posts the tick at once. Each tick calls onUpdate, then reschedules itself after
 * updateInterval until cancelTimer clears isRunning and removes the pending tick. Lifecycle
 * callbacks stop ticking on pause and restart it on resume only if it was running. Restarting goes
 * through startTimer, so a subclass override of startTimer also applies on resume.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

public abstract class AbstractTimeTickView extends BelsatroLifecycleFrameLayout {

    private static final String TAG = "C-A-CountDownView";

    /**
     * Tick intervals in milliseconds: 100 while seconds are shown, 1300 otherwise.
     */
    private static final long UPDATE_SECONDS = 100;
    private static final long UPDATE_MINUTES = 1300;

    private final Handler handler = new Handler();
    /**
     * onUpdate runs before the reschedule. If onUpdate calls cancelTimer, isRunning is false by
     * then and postNextTick posts nothing.
     */
    private final Runnable updateRunnable = () -> {
        onUpdate();
        postNextTick();
    };

    protected boolean isRunning = false;
    protected boolean startOnResume = false;
    protected boolean isShowingSeconds = false;

    private long updateInterval = UPDATE_MINUTES;

    public AbstractTimeTickView(Context context) {
        super(context);
    }

    public AbstractTimeTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTimeTickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A no-op when not running. isRunning is cleared before the last onUpdate, so that final
     * refresh sees the stopped state, and an onUpdate that calls cancelTimer again returns at
     * once.
     */
    public void cancelTimer() {
        if (!isRunning) {
            return;
        }
        QLog.d(TAG, "cancelTimer()");
        isRunning = false;
        onUpdate();
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * @param value
     * @return "0" if value is less than 10, else empty string
     */
    public String getTextPrefix(int value) {
        return value < 10 ? "0" : "";
    }

    public boolean isShowingSeconds() {
        return isShowingSeconds;
    }

    @Override public void onPause(LifecycleOwner owner) {
        super.onPause(owner);
        // Must be read before cancelTimer, because cancelTimer clears isRunning.
        startOnResume = isRunning;
        cancelTimer();
    }

    @Override public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        if (startOnResume) {
            startTimer();
        }
    }

    public abstract void onUpdate();

    public void postNextTick() {
        if (isRunning) {
            handler.postDelayed(updateRunnable, updateInterval);
        }
    }

    /**
     * Set whether to count seconds.
     *
     * @param showingSeconds If true, the clock updates every 100 ms, else every 1300 ms,
     *                       unless a custom update interval has been set
     */
    public void setShowingSeconds(boolean showingSeconds) {
        isShowingSeconds = showingSeconds;
        // Only the two built-in intervals are swapped. A custom one is kept: after
        // setUpdateInterval(500), setShowingSeconds(true) leaves 500.
        if (updateInterval != UPDATE_SECONDS && updateInterval != UPDATE_MINUTES) {
            return;
        }
        updateInterval = isShowingSeconds ? UPDATE_SECONDS : UPDATE_MINUTES;
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void startTimer() {
        QLog.d(TAG, "startTimer()");
        isRunning = true;
        // Removing first means repeated startTimer calls never leave two tick chains running.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }
}

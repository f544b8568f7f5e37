/*
 * Composite view that inflates a text label and a RoundProgressView and styles them from XML
 * attributes. startTimer(endTime, maxTime) stores an absolute deadline and a total duration in
 * milliseconds, sets the first progress value and posts updateTime. Each run rewrites the
 * remaining-time text and animates progress toward the elapsed fraction. While time is left it
 * reschedules with an interval that shortens near the deadline. Once the deadline passes it clears
 * timerRunning and runs the finish listener. pauseUpdate and resumeUpdate stop and restart that
 * chain without changing the deadline.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * CircleTimer is parent view that includes the RoundProgressView.
 * Use startTimer/pauseUpdate/resumeUpdate functions to time the progress bar.
 * The RoundProgressView can be also set as a standalone view without the timer support
 * if using the setProgress function.
 * If CircleTimer is a part of larger view, the pauseUpdate and resumeUpdate functions
 * can be called from parent view's onPause and onResume functions.
 */

public class CircleTimer extends FrameLayout {

    private static final String TAG = "CircleTimer";
    /**
     * Total duration in ms, used as the progress denominator; endTime is the deadline in epoch ms.
     * Both stay 0 until startTimer.
     */
    private float maxTime = 0;
    private long endTime = 0;
    private boolean timerRunning = false;
    /**
     * Created only outside edit mode, so the timer methods rely on a runtime context.
     */
    private Handler handler;
    private Runnable onTimerFinishesListener;
    private TextView textView;
    private RoundProgressView roundProgressView;

    public CircleTimer(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CircleTimer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readAttributes(context, attrs);
    }

    public CircleTimer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        readAttributes(context, attrs);
    }

    public void animateProgress(float animationTarget) {
        roundProgressView.animateProgress(animationTarget);
    }

    /**
     * Remaining seconds are rounded up and floored at 0, e.g. 1500 ms left gives 2. A UTC Calendar
     * set to that many ms splits it into hour, minute and second with no time-zone shift. Example:
     * 3725 s has no full day but one hour, so it gives hours 1 and minutes 2. Days come from
     * TimeUnit, and hours from HOUR_OF_DAY, i.e. modulo 24.
     */
    private String getTimeText() {
        long delta = (long) Math.max(Math.ceil((endTime - System.currentTimeMillis()) / 1000f), 0);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(delta));
        if (TimeUnit.SECONDS.toDays(delta) > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_days, TimeUnit.SECONDS.toDays(delta)) + " " +
                BelsatroSettings.getString(R.string.belsatro_time_hours, cal.get(Calendar.HOUR_OF_DAY));
        } else if (TimeUnit.SECONDS.toHours(delta) > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_hours, cal.get(Calendar.HOUR_OF_DAY)) + " " +
                BelsatroSettings.getString(R.string.belsatro_time_min, cal.get(Calendar.MINUTE));
        } else if (TimeUnit.SECONDS.toMinutes(delta) > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_min, cal.get(Calendar.MINUTE)) + " " +
                BelsatroSettings.getString(R.string.belsatro_time_sec, cal.get(Calendar.SECOND));
        } else {
            return BelsatroSettings.getString(R.string.belsatro_time_sec, delta);
        }

    }

    /**
     * Remaining seconds are truncated. Over 3600 s ticks every 30 s; over 90 s every second;
     * otherwise every 100 ms, so the last seconds count smoothly.
     */
    private long getUpdateInterval() {
        long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(endTime - System.currentTimeMillis());
        // there is over an hour left -> update every 30 seconds
        if (secondsLeft > TimeUnit.HOURS.toSeconds(1)) {
            return 1000 * 30;
        }
        // there is over 90 seconds left -> update every second
        if (secondsLeft > 90) {
            return 1000;
        }
        // 90 seconds or less left -> update every 100 ms
        return 100;
    }

    private void init(Context context) {
        if (!isInEditMode()) {
            handler = new Handler();
        }

        // Inflated into this view, so the lookups below find the label and progress view inside
        // it.
        LayoutInflater.from(context).inflate(R.layout.circle_timer_layout, this, true);
        textView = findViewById(R.id.circle_timer_text);
        roundProgressView = findViewById(R.id.circle_timer_round_progress);
    }

    /**
     * Loops only over attributes actually set in XML, so the defaults passed to getColor and
     * similar are fallbacks. The TypedArray is recycled in finally, even on an early return or an
     * exception.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.CircleTimer, 0, 0);
            if (a == null) {
                return;
            }
            for (int i = 0; i < a.getIndexCount(); ++i) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.CircleTimer_circleColor) {
                    setProgressColor(a.getColor(attr, Color.BLACK));
                } else if (attr == R.styleable.CircleTimer_circleSecondaryColor) {
                    setSecondaryProgressColor(a.getColor(attr, Color.GRAY));
                } else if (attr == R.styleable.CircleTimer_circleProgress) {
                    setProgress(a.getFloat(attr, 1));
                } else if (attr == R.styleable.CircleTimer_circleWidth) {
                    setProgressWidth(a.getDimensionPixelSize(attr, context.getResources()
                        .getDimensionPixelSize(R.dimen.margin_normal)));
                } else if (attr == R.styleable.CircleTimer_circleText) {
                    setText(a.getString(attr));
                } else if (attr == R.styleable.CircleTimer_circleTextSize) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attr, context.getResources()
                        .getDimensionPixelSize(R.dimen.margin_normal)));
                } else if (attr == R.styleable.CircleTimer_circleTextColor) {
                    setTextColor(a.getColor(attr, Color.BLACK));
                } else if (attr == R.styleable.CircleTimer_circleShowText) {
                    setShowText(a.getBoolean(attr, true));
                }
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Leaves timerRunning set, so resumeUpdate can restart the chain.
     */
    public void pauseUpdate() {
        handler.removeCallbacks(updateTime);
    }

    /**
     * The update runs at once and recomputes from the clock, so time spent paused shows up. If the
     * deadline passed during the pause, that first run fires the finish listener.
     */
    public void resumeUpdate() {
        if (timerRunning) {
            handler.post(updateTime);
        }
    }

    public void setOnTimerFinishesListener(Runnable onTimerFinishesListener) {
        this.onTimerFinishesListener = onTimerFinishesListener;
    }

    public void setProgress(float progress) {
        roundProgressView.setProgress(progress);
    }

    public void setProgressColor(int color) {
        roundProgressView.setColor(color);
    }

    public void setProgressWidth(int width) {
        roundProgressView.setProgressWidth(width);
    }

    public void setSecondaryProgressColor(int color) {
        roundProgressView.setSecondaryColor(color);
    }

    public void setShowText(boolean showing) {
        // GONE also removes the label from layout, not just from view.
        textView.setVisibility(showing ? VISIBLE : GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }


    /**
     * A deadline already in the past is only logged, and the earlier state stays. The first
     * progress is the elapsed share: maxTime 60000 with 45000 ms left gives 1 - 0.75 = 0.25.
     * Progress grows toward 1 as the deadline nears.
     */
    public void startTimer(long endTime, long maxTime) {
        if (endTime < System.currentTimeMillis()) {
            QLog.d(TAG, "End time already passed");
            return;
        }

        this.endTime = endTime;
        this.maxTime = maxTime;
        this.timerRunning = true;

        long remaining = endTime - System.currentTimeMillis();
        roundProgressView.setProgress(1 - (float) remaining / this.maxTime);
        handler.post(updateTime);
    }

    private final Runnable updateTime = new Runnable() {
        @Override public void run() {
            setText(getTimeText());
            updateProgress();

            if (endTime > System.currentTimeMillis()) {
                // Clearing before posting keeps a single pending run, even if startTimer or
                // resumeUpdate has already posted one.
                handler.removeCallbacks(updateTime);
                handler.postDelayed(updateTime, getUpdateInterval());
            } else {
                // Cleared before the listener runs, so a later resumeUpdate posts nothing.
                timerRunning = false;
                if (onTimerFinishesListener != null) {
                    onTimerFinishesListener.run();
                }
            }
        }
    };

    public void setText(@StringRes int stringId) {
        textView.setText(stringId);
    }

    private void updateProgress() {
        // maxTime is a float, so the ratio is float division. The value is animated rather than
        // set directly.
        long remaining = (endTime - System.currentTimeMillis());
        animateProgress(1 - remaining / maxTime);
    }
}

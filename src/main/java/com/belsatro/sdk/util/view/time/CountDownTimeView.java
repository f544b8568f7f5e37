/*
 * Counts down to a target date and shows days, hours, minutes and seconds, using
 * AbstractTimeTickView's tick loop. setCountDownToDate stores the target and calls startTimer.
 * startTimer shows the card and ticks only if the target is in the future; otherwise it cancels.
 * Each onUpdate splits the remaining milliseconds into fields. When nothing remains, or the target
 * is null, onCountDownFinished stops ticking and reports true to the listener. Seconds are shown
 * by default.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.ViewLifecycle;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountDownTimeView extends AbstractTimeTickView {

    private CardView timeCard;

    private LinearLayout secondLayout;

    private TextView timeDays;
    private TextView timeHours;
    private TextView timeMinutes;
    private TextView timeSeconds;

    private Date countDownToDate;

    protected BelsatroResultListener<Boolean> countdownListener;

    public CountDownTimeView(Context context) {
        super(context);
        init(context);
    }

    public CountDownTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountDownTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewLifecycle.attach(this).detach();
        LayoutInflater.from(context).inflate(R.layout.belsatro_large_time_layout, this);

        timeDays = findViewById(R.id.belsatro_time_view_start_days);
        timeHours = findViewById(R.id.belsatro_time_view_start_hours);
        timeMinutes = findViewById(R.id.belsatro_time_view_start_minutes);
        timeSeconds = findViewById(R.id.belsatro_time_view_seconds);
        secondLayout = findViewById(R.id.belsatro_time_view_seconds_layout);

        timeCard = findViewById(R.id.belsatro_time_view_card);

        // Must follow the view lookups, because the override below changes secondLayout's
        // visibility.
        setShowingSeconds(true);
    }

    /**
     * Stops ticking first, then passes true to the listener if one is set.
     */
    public void onCountDownFinished() {
        cancelTimer();
        if (countdownListener != null) {
            countdownListener.onResult(true);
        }
    }

    @Override
    public void onUpdate() {
        if (countDownToDate == null) {
            onCountDownFinished();
            return;
        }

        // Example: 1 day 2 h 3 min 4 s is 93784000 ms. That gives seconds 4, minutes 3, hours 2
        // and days 1, shown as "01", "02", "03", "04".
        long delta = countDownToDate.getTime() - BelsatroUtil.time().getMsNow();

        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(delta) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(delta) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(delta) % 24);
        int days = (int) TimeUnit.MILLISECONDS.toDays(delta);

        // Without seconds, minutes are rounded up by one, so 2 min 30 s shows 3 minutes.
        if (!isShowingSeconds) {
            minutes++;
        }

        timeDays.setText(getTextPrefix(days) + days);
        timeHours.setText(getTextPrefix(hours) + hours);
        timeMinutes.setText(getTextPrefix(minutes) + minutes);
        timeSeconds.setText(getTextPrefix(seconds) + seconds);

        // The fields are still drawn once before finishing, so the final tick shows the zero
        // state.
        if (delta <= 0) {
            onCountDownFinished();
        }
    }

    public void setCountDownToDate(Date countDownToDate) {
        this.countDownToDate = countDownToDate;
        startTimer();
    }

    public void setOnCountDownFinishedListener(BelsatroResultListener<Boolean> countdownListener) {
        this.countdownListener = countdownListener;
    }

    /**
     * The base class sets the tick interval; this keeps the seconds column's visibility matching
     * the flag.
     */
    @Override
    public void setShowingSeconds(boolean showingSeconds) {
        super.setShowingSeconds(showingSeconds);
        if (showingSeconds) {
            secondLayout.setVisibility(View.VISIBLE);
        } else {
            secondLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Overrides the base start, so lifecycle resumes also check the target. A null target does
     * nothing. A target that is now or past stops any running ticks instead of starting them.
     */
    @Override public void startTimer() {
        // Do not start count down if date is not set
        if (countDownToDate == null) {
            return;
        }

        timeCard.setVisibility(View.VISIBLE);
        // count only if given date is in future
        if (BelsatroUtil.time().getDateNow().before(countDownToDate)) {
            super.startTimer();
            return;
        }

        cancelTimer();
    }
}

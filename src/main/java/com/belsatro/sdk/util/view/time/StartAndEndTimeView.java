/*
 * A text view that shows an override text, the prefix alone when no date is set, or the prefix
 * followed by the two largest units of time left until a date. One tick Runnable refreshes the
 * text and, while counting down and attached, posts itself again every second. restart removes any
 * pending tick before running it once, so at most one stays queued. Attaching restarts the loop,
 * and detaching removes it.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Text that counts down to a date ("prefix 2 d 3 h"), or shows an override text instead.
 */
public class StartAndEndTimeView extends AppCompatTextView {
    private Date countDownUntil;
    private String overrideText;
    private String textPrefix;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateText();
            // Stops posting when an override shows, when no date is set or when the view is
            // detached; a later setter call or onAttachedToWindow starts it again.
            if (overrideText == null && countDownUntil != null && isAttachedToWindow()) {
                postDelayed(this, 1000L);
            }
        }
    };

    public StartAndEndTimeView(Context context) {
        super(context);
    }

    public StartAndEndTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartAndEndTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCountDownUntilDate(Date date) {
        this.countDownUntil = date;
        restart();
    }

    /**
     * A non-null text replaces the count down; null brings it back.
     */
    public void overrideText(String text) {
        this.overrideText = text;
        restart();
    }

    public void setTextPrefix(String prefix) {
        this.textPrefix = prefix;
        updateText();
    }

    public void setFont(String fontKey) {
        BelsatroUtil.text(this).setFont(fontKey);
    }

    private void restart() {
        removeCallbacks(tick);
        // Runs at once on the calling thread, so the text changes before restart returns.
        tick.run();
    }

    private void updateText() {
        if (overrideText != null) {
            setText(overrideText);
            return;
        }
        if (countDownUntil == null) {
            setText(textPrefix);
            return;
        }
        // Negative time left is clamped to 0, so a past date shows zero minutes and zero seconds.
        long seconds = Math.max(TimeUnit.MILLISECONDS.toSeconds(countDownUntil.getTime() - System.currentTimeMillis()), 0);
        long days = TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) % 24;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        String time;
        // For example, 93784 s gives 1 day, 26 % 24 = 2 hours and 1563 % 60 = 3 minutes; days are
        // shown, so the text is days and hours. Below one hour it shows minutes and seconds.
        if (days > 0) {
            time = BelsatroSettings.getString(R.string.belsatro_time_days, days) + " " + BelsatroSettings.getString(R.string.belsatro_time_hours, hours);
        } else if (hours > 0) {
            time = BelsatroSettings.getString(R.string.belsatro_time_hours, hours) + " " + BelsatroSettings.getString(R.string.belsatro_time_min, minutes);
        } else {
            time = BelsatroSettings.getString(R.string.belsatro_time_min, minutes) + " " + BelsatroSettings.getString(R.string.belsatro_time_sec, seconds % 60);
        }
        // The prefix is joined with one space; a null prefix leaves the time alone.
        setText(textPrefix != null ? textPrefix + " " + time : time);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}

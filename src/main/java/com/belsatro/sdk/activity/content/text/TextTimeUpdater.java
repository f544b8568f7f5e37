/*
 * Shows a live countdown in a text view toward the next of a set of scheduled times, then falls
 * back to the field's own text. configure turns the JSON config into a start/end window, a list of
 * repeat instants and a format, and updateNextTime picks the earliest instant still ahead.
 * refreshText writes the remaining time into the format's dd/HH/mm/ss/SSS tokens and, through
 * scheduleNext, posts itself back to the UI thread after a short delay, so one pending task drives
 * the loop. Lifecycle callbacks and the scroll listener switch the loop on and off through
 * setRunning; release detaches everything and drops the view reference.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Text updates run through #refreshText, which calls #scheduleNext while a next time is pending
or a cooldown is on.
The updater gets started when the UI gets resumed or the text is visible on screen.
The updater gets paused when the UI gets paused, or when the text scrolls out of the visible area.
The updater gets released when the UI gets destroyed.
*/
public final class TextTimeUpdater implements DefaultLifecycleObserver {

    private static final String TAG = "C-TextTime";
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Parses the "repeat_time" value, a UTC time of day with a trailing Z; get() is called before
     * each parse.
     */
    public final static TimeUtilEngine.ThreadLocalDateFormatter timeFormatter = new TimeUtilEngine.ThreadLocalDateFormatter("HH:mm:ss'Z'", UTC);

    /**
     * Candidate instants built by configure, each before endTime when an end is set;
     * updateNextTime chooses among those still in the future.
     */
    public final ArrayList<Calendar> repeatTimes = new ArrayList<>();
    /**
     * Instant the countdown targets; it is recomputed only once it is null or has passed.
     */
    public Calendar nextTime;
    public Calendar endTime;
    public String format;

    /**
     * Pending delayed refresh; scheduleNext and setRunning(false) cancel it, so at most one is
     * outstanding.
     */
    public ScheduledFuture scheduledTask;
    /**
     * Starts as true; scheduleNext does nothing while it is false, which ends the refresh loop.
     */
    public boolean running = true;
    /**
     * Reused buffer for getLocationOnScreen; index 1 holds the view's top y.
     */
    public final int[] location = new int[2];
    /**
     * Screen height set by configure; while it is -1, checkVisibility always treats the view as
     * hidden.
     */
    public int windowHeight = -1;

    /**
     * Length of the pause after each target time; 0 or less, including the -1 default, turns it
     * off.
     */
    public long cooldown = -1L;//milliseconds
    public @Nullable WeakReference<TextView> textRef;
    public @Nullable ArticleFieldData field;
    /**
     * Window from the target time to the target plus cooldown; while the clock is inside it, the
     * field's text is shown and no new target is chosen.
     */
    public Calendar cooldownStart;
    public Calendar cooldownEnd;
    /**
     * Kept in a field so that release removes the same listener instance that configure added.
     */
    public final ViewTreeObserver.OnScrollChangedListener scrollListener = this::checkVisibility;

    /**
     * Only a weak reference to the view is kept, so the updater does not keep the view alive.
     * findFragment throws IllegalStateException when the view has no fragment; the activity's
     * lifecycle is then used if it is an AppCompatActivity, and with neither, no lifecycle events
     * reach the updater.
     */
    public TextTimeUpdater(ArticleFieldData field, JSONObject cfg, BelsatroTextView textView) {
        textRef = new WeakReference<>(textView);
        // Get fragment lifecycle or activity lifecycle
        Lifecycle wLifecycle = null;
        try {
            wLifecycle = FragmentManager.findFragment(textView).getLifecycle();
        } catch (IllegalStateException ise) {
            Context ctx = textView.getContext();
            if (ctx instanceof AppCompatActivity) {
                wLifecycle = ((AppCompatActivity) ctx).getLifecycle();
            }
        }
        if (wLifecycle != null) {
            // Removing the observer first keeps it registered only once on this lifecycle.
            wLifecycle.removeObserver(this);
            wLifecycle.addObserver(this);
        }

        configure(field, cfg);
    }

    /**
     * Example: with repeats at 08:00 and 10:00, an end at 12:00 and the time now 07:00, the target
     * is 08:00; at 09:00 it becomes 10:00; at 11:00 it becomes the end, 12:00; after that the end
     * is chosen again although it has passed, which makes refreshText stop the loop.
     */
    public final void updateNextTime() {
        if (nextTime == null || nextTime.getTimeInMillis() < System.currentTimeMillis()) {
            Calendar next = null;
            // Find the next repeat time
            if (!repeatTimes.isEmpty()) {
                for (Calendar c : repeatTimes) {
                    if (c.getTimeInMillis() > System.currentTimeMillis()
                            && (next == null || next.after(c))) {
                        next = c;
                    }
                }
            }
            // Check if the end time is used instead if it hits before next repeat
            if (endTime != null && (next == null || next.after(endTime))) {
                next = Calendar.getInstance(UTC);
                next.setTimeInMillis(endTime.getTimeInMillis());
            }
            nextTime = next;
            if (nextTime != null) {
                QLog.d(TAG, "fieldText[%s] next: %s",
                        field != null ? field.getText() : "",
                        nextTime.getTime().toLocaleString());
            }
            // Initial setup of cooldown period
            if (cooldown > 0 && nextTime != null) {
                cooldownStart = Calendar.getInstance(UTC);
                cooldownStart.setTimeInMillis(nextTime.getTimeInMillis());
                cooldownEnd = Calendar.getInstance(UTC);
                cooldownEnd.setTimeInMillis(nextTime.getTimeInMillis() + cooldown);
            }
        }
    }

    /**
     * Can run again on a rebind: the repeat list and the target are cleared first, and the field
     * and end time are replaced.
     */
    public final void configure(ArticleFieldData field, JSONObject cfg) {
        this.field = field;
        repeatTimes.clear();
        nextTime = null;
        windowHeight = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());
        Calendar currentDate = Calendar.getInstance(UTC);
        Date currentTime = currentDate.getTime();
        Date startTime = BelsatroUtil.time().parseServerTime(cfg.optString("start"));
        Date endTime = BelsatroUtil.time().parseServerTime(cfg.optString("end"));
        if (endTime != null) {
            this.endTime = Calendar.getInstance(UTC);
            this.endTime.setTime(endTime);
        } else {
            this.endTime = null;
        }

        // Check if we should be doing this at all
        if (startTime == null || currentTime.before(startTime) || (this.endTime != null && currentDate.after(this.endTime))) {
            QLog.d(TAG, "Not starting Belsatro time, current time not between start and end");
            setRunning(false);
            return;
        }

        // Set scroll listener onto the text view to check its visibility
        if (textRef != null) {
            TextView textView = textRef.get();
            if (textView != null) {
                ViewTreeObserver vto = textView.getViewTreeObserver();
                if (vto != null) {
                    vto.addOnScrollChangedListener(scrollListener);
                }
            }
        }

        cooldown = cfg.optLong("cooldown", -1);
        format = cfg.optString("format");

        // "repeats" comes in two shapes: with repeat_time its entries are two-letter weekday
        // codes, and without it each entry is a full server time.
        Date repeatTime = null;
        String serverTimeShort = cfg.optString("repeat_time");
        if (!TextUtils.isEmpty(serverTimeShort)) {
            try {
                repeatTime = timeFormatter.get().parse(serverTimeShort);
            } catch (ParseException e) {
                QLog.w(e, TAG, "unable to parse serverTimeShort[%s]", serverTimeShort);
            }
        }
        if (repeatTime != null) {
            final Calendar utcStart = Calendar.getInstance(UTC);
            final Calendar utcRepeat = Calendar.getInstance(UTC);
            utcStart.setTime(startTime);
            utcRepeat.setTime(repeatTime);

            // Moves the time of day onto today's UTC date; seconds and milliseconds are zeroed, so
            // a repeat_time of 09:30:45 fires at 09:30:00.
            utcRepeat.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
            utcRepeat.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
            utcRepeat.set(Calendar.DAY_OF_YEAR, currentDate.get(Calendar.DAY_OF_YEAR));
            utcRepeat.set(Calendar.SECOND, 0);
            utcRepeat.set(Calendar.MILLISECOND, 0);

            // Deal with repeating days (if any)
            JSONArray repeats = cfg.optJSONArray("repeats");
            if (repeats != null) {

                String repeat;
                Calendar r;

                for (int i = 0; i < repeats.length(); i++) {
                    repeat = repeats.optString(i);
                    r = Calendar.getInstance(UTC);
                    r.setTimeInMillis(utcRepeat.getTimeInMillis());
                    // A code that matches no case leaves r on today's date.
                    switch (repeat) {
                        case "mo":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            break;
                        case "tu":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            break;
                        case "we":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            break;
                        case "th":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            break;
                        case "fr":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            break;
                        case "sa":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            break;
                        case "su":
                            r.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            break;
                    }
                    // Example: on a Wednesday at 10:00 UTC with repeat_time 09:30, "we" gives
                    // today at 09:30, which has passed, so it moves to the next Wednesday at
                    // 09:30; a day later in the calendar's current week is kept as it is.
                    if (r.before(currentDate)) {
                        r.add(Calendar.DAY_OF_YEAR, 7);// Schedule for same day next week
                    }
                    // Instants at or after the end time are dropped.
                    if (this.endTime == null || this.endTime.after(r)) {
                        repeatTimes.add(r);
                    }
                }
            }
        } else {
            // Deal with repeats given as full times
            JSONArray repeats = cfg.optJSONArray("repeats");
            if (repeats != null) {
                Date t;
                Calendar c;
                for (int i = 0; i < repeats.length(); i++) {
                    t = BelsatroUtil.time().parseServerTime(repeats.optString(i));
                    if (t != null) {
                        c = Calendar.getInstance(UTC);
                        c.setTime(t);
                        if (this.endTime == null || this.endTime.after(c)) {
                            repeatTimes.add(c);
                        }
                    }
                }
            }
        }

        // Chooses the first target and its cooldown window before the first refresh.
        updateNextTime();

        setRunning(true);
    }

    /**
     * Starting calls refreshText at once, and it then reschedules itself; stopping cancels the
     * pending task with interruption, and a refresh that was already posted still runs but
     * schedules nothing more.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (running) {
            refreshText();
        } else if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }

    /**
     * Once textRef is null, later refreshText calls return at once; the scroll listener and the
     * lifecycle observer are removed only while the view can still be reached.
     */
    public final void release() {
        QLog.d(TAG, "onDestroy");
        setRunning(false);
        if (textRef != null) {
            TextView textView = textRef.get();
            if (textView != null) {
                ViewTreeObserver vto = textView.getViewTreeObserver();
                if (vto != null) {
                    vto.removeOnScrollChangedListener(scrollListener);
                }
            }
        }
        // Get fragment lifecycle or activity lifecycle
        Lifecycle wLifecycle = null;
        if (textRef == null) {
            QLog.w(TAG, "Unable to remove Lifecycle observing, WeakText null");
        } else {
            TextView textView = textRef.get();
            if (textView == null) {
                QLog.w(TAG, "Unable to remove Lifecycle observing, textView null");
            } else {
                try {
                    wLifecycle = FragmentManager.findFragment(textView).getLifecycle();
                } catch (IllegalStateException ise) {
                    Context ctx = textView.getContext();
                    if (ctx instanceof AppCompatActivity) {
                        wLifecycle = ((AppCompatActivity) ctx).getLifecycle();
                    }
                }
                if (wLifecycle == null) {
                    QLog.w(TAG, "Unable to remove Lifecycle observing, no window lifecycle");
                } else {
                    wLifecycle.removeObserver(this);
                    QLog.i(TAG, "Window lifecycle observing removed");
                }
            }
        }
        textRef = null;
        nextTime = null;
        endTime = null;
        cooldownStart = null;
        cooldownEnd = null;
    }

    /**
     * Runs on every scroll in the view's tree; the view counts as visible when its top edge is
     * below the top of the screen and at most windowHeight, so a top of 0 or less stops the
     * updates.
     */
    public final void checkVisibility() {
        if (textRef != null) {
            TextView textView = textRef.get();
            if (textView != null) {
                textView.getLocationOnScreen(location);
                setRunning(location[1] > 0 && location[1] <= windowHeight);
            }
        }
    }

    public final void scheduleNext() {
        if (!running) {
            QLog.d(TAG, "not scheduling next, isRunning[false]");
            return;
        }

        // Update every 300 ms, faster when the format shows milliseconds (SSS)
        long timeUntilNextUpdate = 300;
        // 50-15 evaluates to 35, so a millisecond display updates about every 35 ms instead of
        // every 300.
        if (format != null && format.contains("SSS")) {
            timeUntilNextUpdate = 50-15;
        }
        // During the cooldown the interval becomes 5000 ms, overriding both values above.
        if (cooldown > 0 && cooldownStart != null && cooldownEnd != null) {
            long millis = System.currentTimeMillis();
            if (cooldownStart.getTimeInMillis() < millis && cooldownEnd.getTimeInMillis() > millis) {
                QLog.d(TAG, "onCooldown");
                timeUntilNextUpdate = 5000;
            }
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
        // The delay runs off the UI thread; the refresh is posted back to the UI thread because it
        // sets the view's text.
        scheduledTask = BelsatroWorkService.runDelayedAsync(() -> BelsatroWorkService.runOnUiThread(this::refreshText), timeUntilNextUpdate);
    }

    public final void refreshText() {
        if (textRef == null) {
            return;
        }
        TextView textView = textRef.get();
        if (textView == null) {
            return;
        }

        // An empty format returns before scheduleNext, so the loop ends and the text stays as it
        // was.
        if (TextUtils.isEmpty(format)) {
            return;
        }

        boolean onCooldown = false;
        String upNext = null;
        if (cooldown > 0 && cooldownStart != null && cooldownEnd != null) {
            long current = System.currentTimeMillis();
            if (cooldownStart.getTimeInMillis() < current && cooldownEnd.getTimeInMillis() > current) {
                onCooldown = true;
            }
        }
        // While on cooldown the past target is kept, so the window stays in force until it ends.
        if (!onCooldown) {
            updateNextTime();
        }

        if (nextTime != null && !CTextUtils.isEmpty(format)) {
            upNext = format;

            long next = nextTime.getTimeInMillis();
            long diff = next - System.currentTimeMillis();

            // Example: a diff of 93,784,005 ms gives d 1, h 26, m 3, s 4 and ms 5; with "dd" in
            // the format HH gets 26 % 24 = 2, and without it HH gets 26.
            int d = (int) TimeUnit.MILLISECONDS.toDays(diff);
            // replaceFirst takes a regex; "dd" has no special characters, and only its first
            // occurrence is replaced.
            upNext = upNext.replaceFirst("dd", String.valueOf(d));

            // If days have us round the clock, otherwise actual hours
            int h = (int) TimeUnit.MILLISECONDS.toHours(diff);
            upNext = format.contains("dd") ? upNext.replace("HH", BelsatroUtil.time().addZeroToLessThanTen(h % 24)) : upNext.replace("HH", BelsatroUtil.time().addZeroToLessThanTen(h));

            int m = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) % 60);
            upNext = upNext.replace("mm", BelsatroUtil.time().addZeroToLessThanTen(m));

            int s = (int) (TimeUnit.MILLISECONDS.toSeconds(diff) % 60);
            upNext = upNext.replace("ss", BelsatroUtil.time().addZeroToLessThanTen(s));

            // Pad the remaining milliseconds to three digits
            long ms = diff % 1000;
            // An ms of 5 becomes "005", 50 becomes "050", and 500 stays "500".
            String msString =
                    (ms > 9 && ms < 100) ? "0"
                            : (ms < 10) ? "00"
                            : "";
            upNext = upNext.replace("SSS", msString + ms);
        }

        // The countdown is shown only when not on cooldown; otherwise the field's own text is
        // shown.
        if (!onCooldown && !TextUtils.isEmpty(upNext)) {
            textView.setText(upNext);
        } else if (field != null) {
            textView.setText(field.getText());
        } else {
            textView.setText("");
        }

        // The loop continues while on cooldown or while the target is still ahead; once the target
        // has passed with no cooldown and no later target, no more refreshes are scheduled.
        if (onCooldown || (nextTime != null && nextTime.getTimeInMillis() > System.currentTimeMillis())) {
            scheduleNext();
        } else {
            // nextTime null OR (nextTime.getTimeInMillis() <= System.currentTimeMillis())
            // If the time has run out, show the original text ONLY
            QLog.i(TAG, "No next time");
            if (field != null) {
                textView.setText(field.getText());
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * The lifecycle owner's destruction releases the updater for good.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        release();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        QLog.d(TAG, "onPause");
        setRunning(false);
    }

    /**
     * Restarts the loop at once through refreshText, even if the view was scrolled off screen
     * before the pause.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        QLog.d(TAG, "onResume");
        setRunning(true);
    }

}

/*
 * Represents one analytic event as an event name, an action name and a Bundle of values, and can
 * also sum foreground and background time from lifecycle callbacks. CABuilder fills its
 * package-private fields, and log() hands the event to BelsatroAnalyticService.log. When the event
 * is registered as a lifecycle observer, onStart and onPause take turns opening and closing
 * intervals through startTime and pauseTime, storing each closed interval in a list. onCreate and
 * onDestroy log the same instance under a temporary lifecycle action name.
 */
package com.belsatro.sdk.service.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BelsatroAnalytic implements Cloneable, DefaultLifecycleObserver {

    String eventName;
    String actionName;

    /**
     * Filled by CABuilder.setAction. onCreate looks here for "open" or "start", and onDestroy
     * looks for "close" or "end".
     */
    final Set<String> lifecycleActions = new HashSet<>();
    boolean isObservingLifecycle = false;

    final Bundle data;

    /**
     * Set by onStart or CABuilder.setStartTimeNow, and cleared by onPause. Null means no
     * foreground interval is open.
     */
    Long startTime = null;
    /**
     * Set by onPause and cleared by onStart. It stays null until the first pause.
     */
    private Long pauseTime = null;

    /**
     * Each entry is one closed interval in milliseconds. The getters sum the entries and never
     * reset them.
     */
    private final List<Long> foregroundTimes;
    private final List<Long> backgroundTimes;

    public BelsatroAnalytic() {
        data = new Bundle();
        foregroundTimes = new ArrayList<>();
        backgroundTimes = new ArrayList<>();
    }

    public static CABuilder event(@NonNull final String eventName) {
        return new CABuilder(eventName);
    }

    public String getEventName() {
        return eventName;
    }

    public String getAction() {
        return actionName;
    }

    @Nullable
    public Long getForegroundDuration() {
        // Returns null rather than 0 so "never measured" differs from a zero sum, and toString
        // skips null. Example: entries 1200 and 800 return 2000.
        if (foregroundTimes.isEmpty()) {
            return null;
        }
        Long time = 0L;
        for (Long l : foregroundTimes) {
            time += l;
        }
        return time;
    }

    @Nullable
    public Long getBackgroundDuration() {
        if (backgroundTimes.isEmpty()) {
            return null;
        }
        Long time = 0L;
        for (Long l : backgroundTimes) {
            time += l;
        }
        return time;
    }

    @NonNull
    public Bundle getData() {
        return data;
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        QLog.d(getTag(), "Observer: onCreate()");
        // Checks "open" before "start", so at most one log happens per create even when both
        // actions were set.
        if (lifecycleActions.contains("open")) {
            logClone("open");
        } else if (lifecycleActions.contains("start")) {
            logClone("start");
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        QLog.d(getTag(), "Observer: onDestroy()");
        if (lifecycleActions.contains("close")) {
            logClone("close");
        } else if (lifecycleActions.contains("end")) {
            logClone("end");
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Stays -1 for the debug line when no interval was open, such as a pause with no earlier
        // onStart or setStartTimeNow.
        long time = -1L;
        if (startTime != null) {
            time = System.currentTimeMillis() - startTime;
            foregroundTimes.add(time);
            startTime = null;
        }
        // Set even when no foreground interval was closed, so the next onStart always measures
        // background time.
        pauseTime = System.currentTimeMillis();
        QLog.d(getTag(), "Observer: onPause() onTop[%s]", BelsatroUtil.time().logTime(time));
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        QLog.d(getTag(), "Observer: onResume()");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        long time = -1L;
        if (pauseTime != null) {
            // Example: a pause at 10000 ms and a start at 13500 ms add 3500 to backgroundTimes.
            time = System.currentTimeMillis() - pauseTime;
            backgroundTimes.add(time);
            pauseTime = null;
        }
        // Overwrites any time set earlier by CABuilder.setStartTimeNow.
        startTime = System.currentTimeMillis();
        QLog.d(getTag(), "Observer: onStart() bg time[%s]", BelsatroUtil.time().logTime(time));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    public String getTag() {
        // Built from the current actionName, so during logClone the tag shows the temporary
        // action.
        return "CAA[" + eventName + "]:[" + actionName + "]";
    }

    @NonNull
    @Override
    public String toString() {
        // BelsatroAnalyticService.log writes this text to the debug log after every dispatch.
        StringBuilder str = new StringBuilder("AnalyticAction");
        str.append("\nEvent[" + eventName + "]: " + actionName);
        Long fgDuration = getForegroundDuration();
        if (fgDuration != null) {
            str.append("\n\t" + "duration" + "[" + BelsatroUtil.time().logTime(fgDuration ) + "]");
        }
        Long bgDuration = getBackgroundDuration();
        if (bgDuration != null) {
            str.append("\n\t" + "bg" + "[" + BelsatroUtil.time().logTime(bgDuration ) + "]");
        }
        Set<String> keySet = data.keySet();
        for (String key : keySet) {
            str.append("\n\t");
            str.append(key);
            str.append(":");
            // Bundle.get returns an Object, and StringBuilder appends it via String.valueOf.
            str.append(data.get(key));
        }
        return str.toString();
    }

    public void log() {
        BelsatroAnalyticService.log(this);
    }

    /**
     * Logs this analytic with a temporary action name, then restores the previous one.
     */
    private void logClone(@CABuilder.LifecycleSupportedActions String action) {
        // Passes this same instance, not a copy. Listeners that keep the reference see the
        // restored action name once the call returns.
        String prevAction = actionName;
        actionName = action;
        BelsatroAnalyticService.log(this);
        actionName = prevAction;
    }

}

/*
 * A fluent builder for BelsatroAnalytic that writes straight into its package-private fields. The
 * result can be logged at once with log(), or attached to a LifecycleOwner so that lifecycle
 * callbacks log it and time it. build returns the same instance the builder keeps changing, so
 * builder calls made after build still affect the returned object.
 */
package com.belsatro.sdk.service.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CABuilder {

    /**
     * A source-only marker on action parameters. It has no members, so it does not limit which
     * strings are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LifecycleSupportedActions {


    }


    private final BelsatroAnalytic analyticAction;

    public CABuilder(String eventName) {
        analyticAction = new BelsatroAnalytic();
        analyticAction.eventName = eventName;
    }

    /**
     * Should always sets what this action was
     */
    @NonNull
    public CABuilder setAction(@LifecycleSupportedActions String... actions) {
        // Only the first action of the first non-empty call becomes actionName, and every action
        // is added to lifecycleActions. Example: setAction("open", "close") gives actionName
        // "open" and lifecycleActions {open, close}.
        if (analyticAction.actionName == null && actions.length > 0) {
            analyticAction.actionName = actions[0];
        }
        analyticAction.lifecycleActions.addAll(Arrays.asList(actions));
        return this;
    }

    @NonNull
    public CABuilder addData(@NonNull final String key, long value) {
        // The annotation is not enforced at runtime, so a null key from a Java caller is skipped
        // here.
        if (key == null) {
            return this;
        }
        analyticAction.data.putLong(key, value);
        return this;
    }

    @NonNull
    public CABuilder addData(@NonNull final String key, int value) {
        if (key == null) {
            return this;
        }
        analyticAction.data.putInt(key, value);
        return this;
    }

    @NonNull
    public CABuilder addData(@NonNull final String key, @NonNull final String value) {
        if (key == null || value == null) {
            return this;
        }
        String valueStr = value;
        // Example: a 130-character value logs a warning and stores only its first 100 UTF-16
        // characters.
        if (valueStr.length() > 100) {
            QLog.w(analyticAction.getTag(), "Analytic key[%s] value[%s] too long: %d / 100", key, valueStr, valueStr.length());
            valueStr = valueStr.substring(0, 100);
        }
        analyticAction.data.putString(key, valueStr);
        return this;
    }

    @NonNull
    public CABuilder addData(@NonNull final Map<String, String> map) {
        final Set<String> set = map.keySet();
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            String col = iter.next();
            String value = map.get(col);
            // Entries are stored as given, without the 100-character cap of the single-value
            // overload.
            analyticAction.data.putString(col, value);
        }
        return this;
    }

    @NonNull
    public CABuilder setStartTimeNow() {
        // The next onPause turns this time into a foreground interval, but an onStart before then
        // replaces it.
        analyticAction.startTime = System.currentTimeMillis();
        return this;
    }

    public void startObservingLifecycle(@NonNull final LifecycleOwner owner) {
        // The flag is set only when the lifecycle utility reports that registration succeeded.
        if (BelsatroUtil.lifecycle().startLifecycleObserving(owner, analyticAction)) {
            analyticAction.isObservingLifecycle = true;
            QLog.d(analyticAction.getTag(), "Started observing lifecycle");
        } else {
            QLog.w(analyticAction.getTag(), "Unable to observe to Lifecycle");
        }
    }

    @Nullable
    public CABuilder stopObservingLifecycle(@Nullable final LifecycleOwner owner) {

        // Returns null instead of this, so chained calls must check the result.
        if (owner == null) {
            QLog.w(analyticAction.getTag(), "Was unable to stop lifecycle observing, no weak activity reference");
            return null;
        }

        if (BelsatroUtil.lifecycle().stopLifecycleObserving(owner, analyticAction)) {
            analyticAction.isObservingLifecycle = false;
        } else {
            QLog.w(analyticAction.getTag(), "Was unable to stop lifecycle observing");
        }
        return this;
    }

    @NonNull
    public BelsatroAnalytic build() {
        // Returns the instance the builder holds, not a copy.
        return analyticAction;
    }

    public void log() {
        // Same as build().log().
        BelsatroAnalyticService.log(analyticAction);
    }
}

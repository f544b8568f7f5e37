/*
 * A relative layout that registers itself as a lifecycle observer of its context when constructed,
 * and again on each attach if that attempt failed, and unregisters on detach or when the owner is
 * destroyed. Registering and unregistering go through the BelsatroUtil lifecycle helper, and
 * isObservingLifecycle records whether the last start succeeded so onAttachedToWindow knows when
 * to retry. The observer callbacks only write debug lines, except onStart and onDestroy, which
 * also run the Runnables given to setOnStart and setOnDestroy. An optional log_tag attribute, read
 * through the BelsatroLifecycleFrameLayout styleable, names the debug output.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Relative layout that observes the lifecycle of its context.
 */
@SuppressWarnings("UnusedDeclaration")
public class BelsatroLifecycleRelativeLayout extends RelativeLayout implements DefaultLifecycleObserver {

    /**
     * Protected, so subclasses can read or replace it directly; null or empty keeps debug logging
     * off.
     */
    protected String logTag = null;
    private Runnable runOnDestroy;
    private Runnable runOnStart;
    /**
     * True only between a successful start and a successful stop of observation;
     * onAttachedToWindow reads it so an attach does not register a second time.
     */
    private boolean isObservingLifecycle = false;

    public BelsatroLifecycleRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BelsatroLifecycleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BelsatroLifecycleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared by all three constructors: it reads the tag, then tries to start observing right
     * away. The helper may refuse at this point; a refusal is retried on the next attach.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // defStyle lets a theme attribute supply log_tag; the 0 means no default style
            // resource.
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.BelsatroLifecycleFrameLayout,
                    defStyle, 0
            );
            // The log_tag attribute is optional. Without it, debug logging stays off.
            logTag = a.getString(R.styleable.BelsatroLifecycleFrameLayout_log_tag);
            // The TypedArray must be recycled once read, and it is not touched afterwards.
            a.recycle();
        }
        startObservingLifecycle();
    }

    private void log(String msg, Object... params) {
        // Debug lines are written only when a tag is set. Warnings are always written.
        if (!TextUtils.isEmpty(logTag)) {
            QLog.d(null, getLogTag(), msg, params);
        }
    }

    public LifecycleOwner getLifecycleOwner() {
        // Only the context itself is checked, not any base context it wraps.
        Context ctx = getContext();
        // Returns null when the context itself is not a LifecycleOwner.
        if (ctx instanceof LifecycleOwner) {
            return (LifecycleOwner) ctx;
        }
        return null;
    }

    public String getLogTag() {
        // Example: tag "feed" gives "CLR-feed", null gives "CLR", and an empty tag gives "CLR-".
        return "CLR" + (logTag != null ? "-" + logTag : "");
    }

    public boolean isObservingLifecycle() {
        return isObservingLifecycle;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts observation after a detach, or after the attempt at construction failed.
        if (!isObservingLifecycle()) {
            startObservingLifecycle();
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        log("Observer: onCreate()");
    }

    /**
     * Final so the unregister step always runs before runOnDestroy.
     */
    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        log("Observer: onDestroy()");
        // Unregistering comes first, so when the stop succeeds, runOnDestroy already sees
        // isObservingLifecycle as false.
        stopObservingLifecycle();
        if (runOnDestroy != null) runOnDestroy.run();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the restart in onAttachedToWindow: a detached view keeps no registration, and
        // the next attach registers again.
        stopObservingLifecycle();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        log("Observer: onPause()");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        log("Observer: onResume()");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        log("Observer: onStart()");
        // Runs on every onStart, not only the first one.
        if (runOnStart != null) runOnStart.run();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        log("Observer: onStop()");
    }

    /**
     * Takes effect from the next log line; null or empty turns debug logging off but leaves
     * warnings on.
     */
    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Runs once for each destroy of the owner, after observation has been stopped; null clears it.
     */
    public void setOnDestroy(Runnable runOnDestroy) {
        this.runOnDestroy = runOnDestroy;
    }

    public void setOnStart(Runnable onStart) {
        this.runOnStart = onStart;
    }

    /**
     * Does not read isObservingLifecycle itself; the guard against a double start is the check in
     * onAttachedToWindow.
     */
    public void startObservingLifecycle() {
        if (BelsatroUtil.lifecycle().startContextLifecycleObserving(getContext(), this)) {
            log("Started observing lifecycle");
            // Set only on success. A failure leaves it false, so the next attach tries again.
            isObservingLifecycle = true;
        } else {
            QLog.w(getLogTag(), "Unable to observe to Lifecycle");
        }
    }

    /**
     * Called on detach and on destroy; after either, the next attach starts observation again when
     * the stop succeeded.
     */
    public void stopObservingLifecycle() {
        if (!BelsatroUtil.lifecycle().stopContextLifecycleObserving(getContext(), this)) {
            QLog.w(getLogTag(), "Was unable to stop lifecycle observing");
            return;
        }
        // On failure the flag stays true, and onAttachedToWindow will not start observation again.
        isObservingLifecycle = false;
    }
}

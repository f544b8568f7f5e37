/*
 * Tracks one view and runs onGainContext when it gains context and onLoseContext when it loses it.
 * Context here means attached to a window and, if foregroundRequired, a lifecycle owner at least
 * STARTED. attach() creates or returns the single instance for a view, kept in a static weak map,
 * and listens for attach changes. Each attach finds the owner along the context wrapper chain and
 * observes its lifecycle, and every lifecycle event recomputes the state in update().
 * setHasContext fires a callback only on a real change, so repeated events do nothing; detach()
 * removes every registration and loses context.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells a view when it gains context (attached to a window and, when foreground is required, its
 * lifecycle owner started) and when it loses it again. One instance per view.
 */
public final class ViewLifecycle implements View.OnAttachStateChangeListener, LifecycleEventObserver {
    /**
     * Weak keys let a discarded view drop out of the map, and the weak values keep the map from
     * holding the tracker; all access synchronizes on the map itself.
     */
    private static final Map<View, WeakReference<ViewLifecycle>> instances = new WeakHashMap<>();

    private final View view;
    private Runnable onGainContext;
    private Runnable onLoseContext;
    private boolean foregroundRequired = true;
    private boolean hasContext = false;
    /**
     * The owner being observed, set only while the view is attached; null when none was found.
     */
    private LifecycleOwner owner;

    private ViewLifecycle(View view) {
        this.view = view;
    }

    public static ViewLifecycle attach(@NonNull View view) {
        synchronized (instances) {
            WeakReference<ViewLifecycle> ref = instances.get(view);
            ViewLifecycle lifecycle = ref != null ? ref.get() : null;
            if (lifecycle == null) {
                lifecycle = new ViewLifecycle(view);
                instances.put(view, new WeakReference<>(lifecycle));
                view.addOnAttachStateChangeListener(lifecycle);
                // A view that is already attached gets no attach callback, so the state is
                // computed now.
                if (view.isAttachedToWindow()) lifecycle.onViewAttachedToWindow(view);
            }
            return lifecycle;
        }
    }

    public ViewLifecycle setOnGainContext(Runnable onGainContext) {
        this.onGainContext = onGainContext;
        return this;
    }

    public ViewLifecycle setOnLoseContext(Runnable onLoseContext) {
        this.onLoseContext = onLoseContext;
        return this;
    }

    public ViewLifecycle setForegroundRequired(boolean foregroundRequired) {
        this.foregroundRequired = foregroundRequired;
        update();
        return this;
    }

    /**
     * Stops following the view; a view that had context loses it.
     */
    public void detach() {
        synchronized (instances) {
            // Once removed, a later attach() for this view builds a new instance.
            instances.remove(view);
        }
        view.removeOnAttachStateChangeListener(this);
        stopObserving();
        setHasContext(false);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Drops any earlier owner first, so one instance never observes two lifecycles.
        stopObserving();
        owner = findOwner(v.getContext());
        // addObserver replays events up to the owner's current state, so onStateChanged may
        // already run update() before the call below.
        if (owner != null) owner.getLifecycle().addObserver(this);
        update();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        stopObserving();
        setHasContext(false);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stopObserving();
            setHasContext(false);
        } else {
            update();
        }
    }

    private void update() {
        boolean context = view.isAttachedToWindow();
        // With no owner, being attached alone counts as context, even when foreground is required.
        if (context && foregroundRequired && owner != null) {
            context = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }
        setHasContext(context);
    }

    private void setHasContext(boolean context) {
        // For example, ON_RESUME after ON_START finds context already true and runs nothing.
        if (context == hasContext) return;
        hasContext = context;
        Runnable runnable = context ? onGainContext : onLoseContext;
        if (runnable != null) runnable.run();
    }

    private void stopObserving() {
        if (owner != null) owner.getLifecycle().removeObserver(this);
        owner = null;
    }

    private static LifecycleOwner findOwner(Context context) {
        // Walks from each wrapper to its base context and returns the first LifecycleOwner; the
        // last context, which is not a wrapper, is checked once more after the loop.
        while (context instanceof ContextWrapper) {
            if (context instanceof LifecycleOwner) return (LifecycleOwner) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
    }
}

/*
 * Adds or removes a LifecycleObserver when a context or owner can hold one. The boolean result
 * tells whether anything was registered or removed.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleUtilEngine {

    public boolean startContextLifecycleObserving( Context context, LifecycleObserver observer ) {
        // Only contexts that are themselves LifecycleOwners, such as AppCompat activities,
        // qualify. An application or service context gives null, and the call returns false.
        LifecycleOwner lifecycleOwner = context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
        return startLifecycleObserving(lifecycleOwner,observer);
    }

    public boolean startLifecycleObserving( @Nullable LifecycleOwner lifecycleOwner, LifecycleObserver observer ) {
        if (lifecycleOwner != null){
            lifecycleOwner.getLifecycle().addObserver(observer);
            return true;
        }
        return false;
    }

    public boolean stopContextLifecycleObserving( Context context, LifecycleObserver observer ) {
        LifecycleOwner lifecycleOwner = context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
        return stopLifecycleObserving(lifecycleOwner,observer);
    }

    /**
     * Returns true whenever an owner is given, even if the observer had never been added.
     */
    public boolean stopLifecycleObserving( @Nullable LifecycleOwner lifecycleOwner, LifecycleObserver observer ) {
        if (lifecycleOwner != null){
            lifecycleOwner.getLifecycle().removeObserver(observer);
            return true;
        }
        return false;
    }
}

package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Firebase database model.
 * <p>
 * Used to save data object to firebase db and load data when it is changed on firebase.
 * <p>
 * This class will use weak lifecycle reference.
 * It is required to call {@link FirebaseConnection#startConnection(LifecycleOwner)} method
 * to start information exchange.
 */
public abstract class FirebaseConnection implements DefaultLifecycleObserver {

    /**
     * Create a TAG String to be used in logs.
     *
     * @return TAG
     */
    public String getTag() {
        // Tag embeds the connection path, for example a map key "abc" gives "FbC[maps/abc]", so
        // subclasses must return a usable path before logging.
        return StringConcat.concat("FbC[", getPath(), "]");
    }

    // Weak lifecycle reference, to avoid memory leak
    private WeakReference<LifecycleOwner> weakLifecycle;
    private OnFirebaseUpdateListener updateListener;

    /**
     * Firebase connection path in realtime database.
     *
     * @return sub paths
     */
    public abstract String getPath();

    /**
     * Called when the firebase data of this connection changes.
     *
     * @param dataMap data map
     */
    public abstract void internalFirebaseDataChange(final Map<String, Object> dataMap);

    /**
     * Receives one call per completed data refresh, always delivered on the UI thread through
     * onUpdate().
     */
    public interface OnFirebaseUpdateListener {
        void onUpdate();
    }

    /**
     * Check if connection should start listening of firebase data on resume event.
     *
     * @return Return true if connection should start listening on resume event
     */
    public boolean shouldResume() {
        // Defaults to false, so pause does not stop listening; only onDestroy does.
        return false;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Listening is stopped on destroy whatever shouldResume() returns.
        QLog.d(getTag(), "Observer: onDestroy()");
        FirebaseConnectionInterface firebaseInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseInterface != null) {
            firebaseInterface.stopListening(this);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Pause and resume handling are symmetric: both are skipped unless shouldResume() is true.
        if (!shouldResume()) {
            QLog.d(getTag(), "onPause not supported");
            return;
        }
        QLog.d(getTag(), "Observer: onPause()");
        FirebaseConnectionInterface firebaseInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseInterface != null) {
            firebaseInterface.stopListening(this);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if (!shouldResume()) {
            QLog.d(getTag(), "onResume not supported");
            return;
        }
        // Resume restarts with the owner stored by startConnection, not with the owner passed to
        // this callback.
        LifecycleOwner weakLifecycle = this.weakLifecycle.get();
        if (weakLifecycle != null) {
            QLog.d(getTag(), "Observer: onResume()");
            startConnection(weakLifecycle);
        } else {
            QLog.w(getTag(), "Unable to resume, no weak lifecycle");
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * Fired on update data.
     */
    public void onUpdate() {
        if (updateListener != null) {
            // Dispatch to the UI thread so listeners can touch views even when data arrives on a
            // worker thread.
            BelsatroWorkService.runOnUiThread(() -> {
                // Re-read the field inside the posted task so a listener cleared before the task
                // runs is not called.
                OnFirebaseUpdateListener updateListener = this.updateListener;
                if (updateListener != null) {
                    updateListener.onUpdate();
                }
            });
        }
    }

    public FirebaseConnection setOnUpdate(OnFirebaseUpdateListener listener) {
        this.updateListener = listener;
        return this;
    }

    /**
     * Register lifecycleOwner and firebaseConnection to update data.
     *
     * @param lifecycleOwner 'this' or {@link androidx.fragment.app.Fragment#getViewLifecycleOwner()}
     **/
    public void startConnection(@NonNull LifecycleOwner lifecycleOwner) {
        // Stored before the interface check so a later resume can restart with the same owner.
        weakLifecycle = new WeakReference<>(lifecycleOwner);
        FirebaseConnectionInterface firebaseInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseInterface != null) {
            QLog.d(getTag(), "startConnection()");
            firebaseInterface.startListening(this);
            // Lifecycle observing is only registered when an interface exists; otherwise no
            // lifecycle callback reaches this connection.
            BelsatroUtil.lifecycle().startLifecycleObserving(lifecycleOwner, this);
        } else {
            QLog.w(getTag(), "FirebaseConnectionInterface is not set");
        }
    }
}

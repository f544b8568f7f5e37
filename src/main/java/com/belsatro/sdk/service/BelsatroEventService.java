/*
 * Broadcasts Message events to registered Handler.Callback listeners on the main thread. Callbacks
 * are held as weak keys, so a listener with no other strong reference drops out even without
 * removeCallback. Each dispatchEvent overload builds or takes a Message, logs it, then hands a
 * task to BelsatroWorkService.runOnUiThread that walks a snapshot of the listeners. When called
 * off the main thread, dispatch needs BelsatroWorkService.init to have run first.
 */
package com.belsatro.sdk.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belsatro.sdk.service.log.BelsatroLogService;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class BelsatroEventService extends BelsatroLogService {

    private static final BelsatroEventService instance = new BelsatroEventService();

    // Assign as WeakHashMap as it prevents any leaks even if callback not removed by mistake
    private final WeakHashMap<Handler.Callback, Integer> callbacks = new WeakHashMap<>();

    private BelsatroEventService() {
    }

    public static BelsatroEventService getInstance() {
        return instance;
    }

    public void addCallback(Handler.Callback callback) {
        synchronized (callbacks) {
            callbacks.put(callback, callback.hashCode());
        }
    }

    /**
     * Dispatch message on ui thread to registered callbacks
     */
    public void dispatchEvent(final Message message) {
        Integer what = message.what;
        Integer arg1 = message.arg1;
        Integer arg2 = message.arg2;
        Object obj = message.obj;
        d("dispatchEvent[%s] arg1[%d] arg2[%d] obj[%s]", what, arg1, arg2, obj == null ? "null" : obj);

        BelsatroWorkService.runOnUiThread(() -> {
            synchronized (callbacks) {
                // The key set is copied so that a callback which adds or removes listeners from
                // inside handleMessage does not cause a ConcurrentModificationException in this
                // loop.
                for (Handler.Callback callback : new ArrayList<>(callbacks.keySet())) {
                    // Each callback gets its own copy of the message, so changes one callback
                    // makes to it are not seen by the next.
                    callback.handleMessage(Message.obtain(message));
                }
            }
        });
    }

    public void removeCallback(Handler.Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * A null bundle leaves the message's data unset; only what is filled, so arg1 and arg2 are
     * logged as 0.
     */
    public void dispatchEvent(int type, Bundle bundle) {
        Message message = Message.obtain();
        if (bundle != null) {
            message.setData(bundle);
        }
        message.what = type;
        dispatchEvent(message);
    }

    public void dispatchEvent(int type) {
        dispatchEvent(type, null);
    }

}

/*
 * Keeps image-pick listeners grouped by request code and passes each pick, cancel and upload event
 * to the listeners of that code. Listeners are weak keys, so a listener that nothing else
 * references can drop out without removeImagePickListener being called. Every method locks the
 * outer map, so adds, removes and dispatches never overlap. Dispatch runs the callbacks inside
 * that lock, on the caller's thread. The Integer values are only sequence numbers, and they show
 * up only in the removal log.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class BelsatroImageSettings {

    private static final String TAG = "CImageSettings";
    /**
     * Maps request code to that code's listeners. Each inner map's value is the number the
     * listener was given when added.
     */
    private final Map<Integer, WeakHashMap<PickImageListener, Integer>> saveImageListenerMap = new HashMap<>();

    public void addImagePickListener(int requestCode, PickImageListener listener) {
        synchronized (saveImageListenerMap) {
            // The first listener for a code creates its inner map. Later listeners reuse it.
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners == null) {
                listeners = new WeakHashMap<>();
            }
            // The number is the inner map's size plus one at the time of the put. For example: add
            // A (1), add B (2), remove A, add C (size 1, so 2). B and C now share 2. Re-adding a
            // listener that is already present overwrites its number.
            listeners.put(listener, listeners.size() + 1);
            this.saveImageListenerMap.put(requestCode, listeners);
        }
    }

    public void onImagePicked(int requestCode, String uriString) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                Set<PickImageListener> listenerSet = listeners.keySet();
                // Runs inside the lock, so another thread that adds or removes a listener waits
                // until every callback here has returned.
                for (PickImageListener i : listenerSet) {
                    // WeakHashMap accepts a null key, so a null listener passed to
                    // addImagePickListener is stored but skipped here.
                    if (i != null) {
                        i.onImagePicked(uriString);
                    }
                }
            }
        }
    }

    /**
     * Despite the "save" in its name, this calls each listener's onImagePickCanceled.
     */
    public void onImageSaveCanceled(int requestCode) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                Set<PickImageListener> listenerSet = listeners.keySet();
                for (PickImageListener i : listenerSet) {
                    if (i != null) {
                        i.onImagePickCanceled();
                    }
                }
            }
        }
    }

    /**
     * Same lookup and loop as onImagePicked. An unknown request code does nothing.
     */
    public void onImageUploadFailed(int requestCode) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                Set<PickImageListener> listenerSet = listeners.keySet();
                for (PickImageListener i : listenerSet) {
                    if (i != null) {
                        i.onImageUploadFailed();
                    }
                }
            }
        }
    }

    public void onImageUploadStarted(int requestCode) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                Set<PickImageListener> listenerSet = listeners.keySet();
                for (PickImageListener i : listenerSet) {
                    if (i != null) {
                        i.onImageUploadStarted();
                    }
                }
            }
        }
    }

    /**
     * The same array is handed to every listener of the code.
     */
    public void onMultipleImagesSelected(int requestCode, String[] imageUri) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                Set<PickImageListener> listenerSet = listeners.keySet();
                for (PickImageListener i : listenerSet) {
                    if (i != null) {
                        i.onMultipleImagesPicked(imageUri);
                    }
                }
            }
        }
    }

    /**
     * An inner map left empty stays in the outer map. The put below writes the same map back.
     */
    public void removeImagePickListener(int requestCode, PickImageListener listener) {
        synchronized (saveImageListenerMap) {
            WeakHashMap<PickImageListener, Integer> listeners = saveImageListenerMap.get(requestCode);
            if (listeners != null) {
                if (listeners.containsKey(listener)) {
                    Integer listenerId = listeners.remove(listener);
                    // Logs the sequence number given to the listener in addImagePickListener.
                    QLog.d(TAG, "Image save listener[%s] removed", listenerId);
                }
                saveImageListenerMap.put(requestCode, listeners);
            }
        }
    }
}

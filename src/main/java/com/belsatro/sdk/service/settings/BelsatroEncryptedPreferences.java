/*
 * Wraps an EncryptedSharedPreferences file named "belsatro_preferences" behind one single-thread
 * executor. The constructor queues creation of the AES256-GCM master key and the preferences.
 * Later reads and writes queue behind it on the same thread, so they run after setup and in
 * submission order. Reads return a FutureTask completed on that thread, and writes apply with no
 * result.
 */
package com.belsatro.sdk.service.settings;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class BelsatroEncryptedPreferences {
    private static final String TAG = "C-EncryptedPreferences";

    /**
     * One thread serializes setup, reads and writes.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("C-E-Preferences"));
    /**
     * Assigned and read only on the executor thread.
     */
    private SharedPreferences preferences;

    public BelsatroEncryptedPreferences(Context context) {
        thread.submit(() -> {
            long startTimeMillis = System.currentTimeMillis();
            try {
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                preferences = EncryptedSharedPreferences.create(context,
                        "belsatro_preferences",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e) {
                QLog.w(e, TAG, "Error while making shared preferences");
            }
            QLog.d(TAG, "Preferences loaded: %s", BelsatroUtil.time().logTimeFrom(startTimeMillis));
        });
    }

    public void clearKey(String key) {
        thread.submit(() -> {
            SharedPreferences.Editor ed = preferences.edit();
            ed.remove(key);
            ed.apply();
        });
    }

    public FutureTask<String> loadString(String key) {
        // Calling get() on the task blocks until every earlier queued task has run; a missing key
        // gives null.
        FutureTask<String> task = new FutureTask<>(() -> preferences.getString(key, null));
        thread.submit(task);
        return task;
    }

    public void storeString(String key, String value) {
        thread.submit(() -> {
            SharedPreferences.Editor ed = preferences.edit();
            // Storing null removes the key, so a later load returns null.
            if (value == null) {
                ed.remove(key);
            } else {
                ed.putString(key, value);
            }
            ed.apply();
        });
    }

}

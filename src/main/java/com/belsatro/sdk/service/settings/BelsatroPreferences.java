/*
 * Reads and writes typed values in the app-private SharedPreferences file
 * "belsatro_sdk_preferences" and owns the encrypted store returned by encrypted(). Loads return
 * the caller's default when the key is absent. Only the boolean and set loads log that case.
 * Storing null removes the key, so later loads fall back to their defaults again. Every write goes
 * through Editor.apply(): the new value is visible in memory at once, and the disk write happens
 * in the background.
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashSet;
import java.util.Set;

public class BelsatroPreferences {
    private static final String TAG = "BelsatroPreferences";

    private final SharedPreferences preferences;
    private final BelsatroEncryptedPreferences encryptedPreferences;

    /**
     * Builds the encrypted store first, then opens the plain file. The elapsed time is logged for
     * start-up profiling.
     */
    public BelsatroPreferences(Context context) {
        long start = System.currentTimeMillis();
        encryptedPreferences = new BelsatroEncryptedPreferences(context);
        preferences = context.getSharedPreferences("belsatro_sdk_preferences", Context.MODE_PRIVATE);
        QLog.d(TAG, "Preferences loaded: %s", BelsatroUtil.time().logTimeFrom(start));
    }

    /**
     * Logs the key together with the default about to be returned, including the default's runtime
     * class when it is not null.
     */
    private <T> void logPreferenceMissing(String key, T value) {
        if (value != null) {
            QLog.w(TAG, "preferences [%s] loading, returning type[%s] value[%s]", key, value.getClass(), value);
        } else {
            QLog.w(TAG, "preferences [%s] loading, returning value[null]", key);
        }
    }

    public void clearKey(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Unlike isKey, a key that CTextUtils.isEmpty reports as empty returns false without reading
     * storage.
     */
    public boolean contains(String key) {
        if (CTextUtils.isEmpty(key)) {
            return false;
        } else {
            return preferences.contains(key);
        }
    }

    public BelsatroEncryptedPreferences encrypted() {
        return encryptedPreferences;
    }

    public boolean isKey(String key) {
        return preferences.contains(key);
    }

    /**
     * defValue is unboxed on both branches, so it must not be null. If the stored value is not a
     * boolean, SharedPreferences throws ClassCastException.
     */
    public boolean loadBoolean(String key, Boolean defValue) {
        if (!preferences.contains(key)) {
            logPreferenceMissing(key, defValue);
            return defValue;
        } else {
            return preferences.getBoolean(key, defValue);
        }
    }

    /**
     * These loads return defValue silently when the key is missing.
     */
    public float loadFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public int loadInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long loadLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * A missing key returns a fresh empty HashSet that the caller can change. A present key
     * returns the set SharedPreferences holds, which callers should copy before changing.
     */
    public Set<String> loadSet(String key) {
        Set<String> temp = new HashSet<>();
        if (!preferences.contains(key)) {
            logPreferenceMissing(key, temp);
            return temp;
        } else {
            return preferences.getStringSet(key, temp);
        }
    }

    public String loadString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Null removes the key instead of storing a value. The same rule holds for every store method
     * below.
     */
    public void storeBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putBoolean(key, value);
        }
        editor.apply();
    }

    public void storeFloat(String key, Float value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putFloat(key, value);
        }
        editor.apply();
    }

    public void storeInt(String key, Integer value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        editor.apply();
    }

    public void storeLong(String key, Long value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
        editor.apply();
    }

    public void storeSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, value);
        }
        editor.apply();
    }

    public void storeString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }
}

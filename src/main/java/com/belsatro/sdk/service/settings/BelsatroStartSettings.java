/*
 * Chooses the first screen to show and holds other start-up state: the logout callback, an offline
 * app data resource id and the launch Intent. getStartingScreen tries these in order: the
 * alternate-screen preference, unless it equals the config's fallback screen key; the in-memory
 * start key; the stored start-screen preference; and the default navigation item of the app data
 * in Realm. The Realm app data is for the alternate-app preference or, if that is empty, the app
 * key resource. A key found in Realm is cached and stored so later calls skip the database. The
 * two non-database paths post the callback to the UI thread.
 */
package com.belsatro.sdk.service.settings;

import android.content.Intent;
import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;

public class BelsatroStartSettings {

    private static final String TAG = "CStartSettings";
    /**
     * Preference keys for the cached start screen, the alternate screen and the alternate app.
     */
    private static final String BELSATRO_START_SCREEN = "belsatro_start_screen";
    private static final String BELSATRO_ALT_SCREEN = "belsatro_alt_screen";
    private static final String BELSATRO_ALT_APP = "belsatro_alt_app";

    private Runnable onLogout;
    /**
     * In-memory copy of the start screen. Null means it has not been loaded or set in this process
     * yet.
     */
    private String startScreenKey;
    private Integer offlineAppDataResource = null;
    private Intent startIntent;

    private void loadStartScreenKey(BelsatroResultListener<String> callback) {
        startScreenKey = BelsatroSettings.preferences().loadString(BELSATRO_START_SCREEN, null);
        // Nothing is stored, so the key is taken from the default navigation item of the starting
        // app's data in Realm.
        if (TextUtils.isEmpty(startScreenKey)) {
            QLog.d(TAG, "loadStartScreenKeySync()");
            BelsatroRealmHelper.read(realm -> {
                BelsatroAppData appData = BelsatroAppData.getAppData(realm, getAltStartingApp());
                if (appData != null) {
                    // copyFromRealm detaches the object, so it can still be read in onResult after
                    // the read finishes.
                    appData = realm.copyFromRealm(appData);
                }
                return appData;
            }).onResult((appData) -> {

                if (appData != null) {
                    BelsatroNavigationData navData = appData.getDefaultNavItem();
                    if (navData != null) {
                        // setStartScreenKey also writes the key to preferences for later launches.
                        setStartScreenKey(navData.getScreenKey());
                    }
                }
                // Runs even when no app data or navigation item was found. The callback then gets
                // the null or empty value startScreenKey already held.
                callback.onResult(startScreenKey);
            }).runTransactionAsync();
        } else {
            BelsatroWorkService.runOnUiThread(() -> callback.onResult(startScreenKey));
        }
    }

    /**
     * The alternate-app preference wins. When it is empty, the app key string resource is used,
     * looked up through BelsatroSettings.getString, so a translation can override it.
     */
    public String getAltStartingApp() {
        String altTarget = BelsatroSettings.preferences().loadString(BELSATRO_ALT_APP, null);
        if (CTextUtils.isEmpty(altTarget)) {
            altTarget = BelsatroSettings.getString(R.string.belsatro_app_key);
        }
        QLog.d(TAG, "Starting app: %s", altTarget);
        return altTarget;
    }

    public String getAltStartingScreen() {
        return BelsatroSettings.preferences().loadString(BELSATRO_ALT_SCREEN, null);
    }

    public String getAppKey() {
        return BelsatroSettings.getString(R.string.belsatro_app_key);
    }

    public Integer getOfflineAppDataResource() {
        return offlineAppDataResource;
    }

    public Intent getStartIntent() {
        return startIntent;
    }

    /**
     * Example: if the alternate screen is "X" and the fallback key is also "X", the preference is
     * cleared. The value then comes from startScreenKey, or from loadStartScreenKey when that is
     * null.
     */
    public void getStartingScreen(BelsatroResultListener<String> callback) {
        String screenKey = BelsatroSettings.preferences().loadString(BELSATRO_ALT_SCREEN, null);
        String fallbackScreenKey = BelsatroSettings.config().getFallbackScreenKey();

        if (!CTextUtils.isEmpty(fallbackScreenKey) && fallbackScreenKey.equals(screenKey)) {
            // Removes the preference and makes the config re-check its start screen.
            BelsatroSettings.start().setAltStartingScreen(null);
            screenKey = null;
        }

        if (TextUtils.isEmpty(screenKey)) {
            screenKey = startScreenKey;
            // Only null triggers a load. An empty but non-null startScreenKey passes through and
            // is delivered as the target.
            if (screenKey == null) {
                loadStartScreenKey(callback);
                return;
            }
        }
        QLog.d(TAG, "Starting screen: %s", screenKey);
        String target = screenKey;
        BelsatroWorkService.runOnUiThread(() -> callback.onResult(target));
    }

    /**
     * Does nothing unless setAppRestart has supplied a callback.
     */
    public void restartApp() {
        if (onLogout != null) {
            onLogout.run();
        }
    }

    public void setAltStartingApp(String target) {
        BelsatroSettings.preferences().storeString(BELSATRO_ALT_APP, target);
    }

    /**
     * A null target removes the preference. Every call also makes the config re-check its start
     * screen.
     */
    public void setAltStartingScreen(String target) {
        BelsatroSettings.preferences().storeString(BELSATRO_ALT_SCREEN, target);
        BelsatroSettings.config().checkStartScreen();
    }

    public void setAppRestart(Runnable onLogout) {
        this.onLogout = onLogout;
    }

    public void setOfflineAppDataResource(Integer offlineAppDataResource) {
        this.offlineAppDataResource = offlineAppDataResource;
    }

    public void setStartIntent(Intent startIntent) {
        this.startIntent = startIntent;
    }

    /**
     * Updates the in-memory key and the stored preference together. Null clears both.
     */
    public void setStartScreenKey(String startScreenKey) {
        QLog.d(TAG, "setStartScreenKey: %s", startScreenKey);
        this.startScreenKey = startScreenKey;
        BelsatroSettings.preferences().storeString(BELSATRO_START_SCREEN, this.startScreenKey);
    }
}

/*
 * A static hub for analytics. It holds one optional BelsatroAnalyticInterface backend, a set of
 * listeners and a stack of UTM values. log stamps the newest UTM into the event's data, then
 * passes the event to the backend, then to each listener, and finally writes it to the debug log.
 * The consent, user id and user property calls only forward to the backend and do nothing when it
 * is null, except that consent then reads as granted. sendUsageAnalytics limits how often a
 * PostSSF request is sent, using a timestamp kept in preferences.
 */
package com.belsatro.sdk.service.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroAnalyticInterface;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ssf.PostSSF;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BelsatroAnalyticService {

    public interface BelsatroAnalyticListener {
        void onBelsatroAnalyticAction(@NonNull final BelsatroAnalytic action);
    }

    private static final String TAG = "BelsatroAnalytics";

    /**
     * Null until setFirebaseAnalytics is called, and every forwarding method checks it.
     */
    private static BelsatroAnalyticInterface firebaseAnalytics;

    /**
     * A HashSet, so adding the same listener twice registers it once. Iteration order is not
     * defined.
     */
    private static final Set<BelsatroAnalyticListener> listeners = new HashSet<>();

    private static final String PREF_USAGE_TIMESTAMP = "user_timestamp";
    /**
     * Used as a stack: the newest value is last, and duplicates are kept.
     */
    private static final List<String> utmList = new ArrayList<>();

    /**
     * Call to get the firebase analytics instance
     *
     * @return one instance of firebaseAnalytics
     */
    @Nullable
    public static BelsatroAnalyticInterface getFirebaseAnalytics() {
        return firebaseAnalytics;
    }


    public static void addListener(@NonNull final BelsatroAnalyticListener _listener) {
        listeners.add(_listener);
    }

    /**
     * Call to set the firebase analytics instance
     */
    public static void setFirebaseAnalytics(@Nullable final BelsatroAnalyticInterface _analytics) {
        BelsatroAnalyticService.firebaseAnalytics = _analytics;
    }

    public static boolean isAnalyticConsent() {
        if (firebaseAnalytics == null) {
            // With no backend set, consent is reported as granted.
            return true;
        }
        return firebaseAnalytics.isAnalyticConsent();
    }

    /**
     * Call to update the firebase analytics user consent
     */
    public static void updateAnalyticConsent() {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.updateAnalyticConsent();
        }
    }

    /**
     * Call to log a custom event
     */
    public static void log(@Nullable final BelsatroAnalytic action) {
        if (action == null) {
            QLog.w(TAG, "AnalyticAction was null");
            return;
        }

        // The put changes the event's own Bundle, so c_utm stays on the action after logging and
        // replaces any earlier c_utm value. With no UTM, an existing c_utm is left as it is.
        final String utm = getLastUtm();
        if (!CTextUtils.isEmpty(utm)) {
            action.data.putString("c_utm", utm);
        }
        // The backend gets the event before any listener does. All calls run on the caller's
        // thread.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.onAnalyticEvent(action);
        }
        for (BelsatroAnalyticListener l : listeners) {
            l.onBelsatroAnalyticAction(action);
        }

        // The logged text includes the c_utm value added above.
        QLog.d(TAG, action.toString());
    }

    /**
     * Sets the firebase analytics user id
     */
    public static void setUserID(@Nullable final String id) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserID(id);
        }
    }

    /**
     * Sets the user property of the current sdk analytic instance
     */
    public static void setUserAnalyticsProperty(@NonNull final String key, @NonNull final String value) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(key, value);
        }
    }

    public static void setUTM(@Nullable String val) {
        // Null or empty values are ignored. The same value can be pushed more than once.
        if (CTextUtils.isEmpty(val)) {
            return;
        }
        synchronized (utmList) {
            utmList.add(val);
        }
    }

    @Nullable
    private static String getLastUtm() {
        synchronized (utmList) {
            if (!utmList.isEmpty()) {
                // Returns the most recently pushed value.
                return utmList.get(utmList.size() - 1);
            }
        }
        return null;
    }

    public static void removeUTM(@Nullable String utm) {
        if (CTextUtils.isEmpty(utm)) {
            return;
        }
        if (utmList.isEmpty()) {
            return;
        }

        synchronized (utmList) {
            int indexRemove = -1;
            // Scanning from the end removes only the newest copy. Example: with [a, b, a],
            // removeUTM("a") leaves [a, b], so later events get b.
            for (int i = utmList.size() - 1; i >= 0; i--) {
                if (utm.equals(utmList.get(i))) {
                    indexRemove = i;
                    break;
                }
            }
            if (indexRemove != -1) {
                final String removed = utmList.remove(indexRemove);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Usage analytics

    public static void sendUsageAnalytics() {
        QLog.d(TAG, "sendUsageAnalytics()");

        // Defaults to 0 when no send has ever succeeded. The stored time and a 15-minute interval
        // (900000 ms) decide whether to send now.
        long last = BelsatroSettings.preferences().loadLong(PREF_USAGE_TIMESTAMP, 0L);
        if (BelsatroUtil.time().shouldUpdate("UsageAnalytics", last, TimeUnit.MINUTES.toMillis(15))) {
            new PostSSF().setOnAfterRequestListener(success -> {
                if (success) {
                    QLog.i(TAG, "Belsatro UsageAnalytics sent");
                    // The timestamp is stored only after a successful request, so a failure keeps
                    // the old value and a later call may send again.
                    BelsatroSettings.preferences().storeLong(PREF_USAGE_TIMESTAMP, System.currentTimeMillis());
                }
            }).runRequest();
        }
    }

}

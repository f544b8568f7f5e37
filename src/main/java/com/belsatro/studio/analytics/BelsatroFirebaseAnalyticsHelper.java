/*
 * Forwards analytics events, the user ID and user properties to Firebase Analytics, but only while
 * a cached consent flag is true. The flag is resolved lazily on first use by
 * updateAnalyticConsent, which reads consent records from Realm. It collects the keys of consents
 * and sub-consents that analytics requires and removes each one the user has granted. Consent
 * holds only if no key is left, and the result is also pushed to Firebase's collection switch.
 * setAnalyticsCollectionEnabled sets the flag directly, bypassing the Realm lookup.
 */
package com.belsatro.studio.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.popup.DefaultValues;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroAnalyticInterface;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.RealmResults;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BelsatroFirebaseAnalyticsHelper implements BelsatroAnalyticInterface {

    private final static String TAG = "C-FirebaseAnalyticsHelper";
    private final FirebaseAnalytics firebaseAnalytics;
    private Boolean isAnalyticConsent = null; // null until the consent has been resolved

    public BelsatroFirebaseAnalyticsHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public boolean isAnalyticConsent() {
        if (isAnalyticConsent == null) {
            updateAnalyticConsent();
        }
        // Unboxes the field, so this relies on updateAnalyticConsent having assigned it.
        return isAnalyticConsent;
    }

    @Override
    public void onAnalyticEvent(BelsatroAnalytic event) {
        if (event.getEventName() != null) {
            // The parameters start from the event's data and gain "action", "duration" and "bg"
            // keys only when those values are present. A zero duration is still logged, because
            // only null is skipped.
            Bundle params = new Bundle(event.getData());
            String action = event.getAction();
            if (!TextUtils.isEmpty(action)) {
                params.putString("action", action);
            }
            Long duration = event.getForegroundDuration();
            if (duration != null) {
                params.putLong("duration", duration);
            }
            duration = event.getBackgroundDuration();
            if (duration != null) {
                params.putLong("bg", duration);
            }
            // Consent is checked after the bundle is built, and events without consent are dropped
            // rather than kept for later.
            if (isAnalyticConsent()) {
                firebaseAnalytics.logEvent(event.getEventName(), params);
            }
        }
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean isAnalyticConsent) {
        // Caches the flag, so isAnalyticConsent stops reloading from Realm until
        // updateAnalyticConsent runs again.
        this.isAnalyticConsent = isAnalyticConsent;
        firebaseAnalytics.setAnalyticsCollectionEnabled(isAnalyticConsent);
    }

    @Override
    public void setUserID(String userId) {
        if (!isAnalyticConsent()) {
            QLog.d(TAG, "Unable to set user ID, no analytics consent");
            return;
        }
        QLog.d(TAG,"setUserID: %s", userId);
        firebaseAnalytics.setUserId(userId);
    }

    @Override
    public void setUserProperty(String key, String value) {
        if (!isAnalyticConsent()) {
            QLog.d(TAG, "Unable to set user property[%s], no analytics consent", key);
            return;
        }

        QLog.d(TAG, "setAnalyticProperty[%s]", key);
        firebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public void updateAnalyticConsent() {
        QLog.d(TAG, "isAnalyticConsent: LOAD");

        // The lambda's return value comes back through getData(). It is null when no app data
        // exists for the current app key, and the default below then turns that into no consent.
        Boolean isConsent = BelsatroRealmHelper.read(realm -> {
            BelsatroAppData appData = realm.where(BelsatroAppData.class)
                    .equalTo("key", BelsatroSDK.getAppKey())
                    .findFirst();
            if (appData == null) {
                return null;
            }

            //Collect the keys of all consents required for analytics
            Set<String> consentSet = new HashSet<>();
            // contains() matches "analytics" anywhere inside requirementFor, so a value that
            // merely includes the word also counts.
            RealmResults<BelsatroConsentData> consentRealm = realm.where(BelsatroConsentData.class)
                    .contains("requirementFor", "analytics")
                    .findAll();
            for (BelsatroConsentData consentData : consentRealm) {
                consentSet.add(consentData.getKey());
            }
            RealmResults<BelsatroSubConsentData> subConsentRealm = realm.where(BelsatroSubConsentData.class)
                    .contains("requirementFor", "analytics")
                    .findAll();
            for (BelsatroSubConsentData subConsentData : subConsentRealm) {
                consentSet.add(subConsentData.getKey());
            }

            QLog.d(TAG, "consentsRequiredFor: %s", Arrays.toString(consentSet.toArray()));
            RealmResults<BelsatroUserConsentData> userConsentRealm = realm.where(BelsatroUserConsentData.class)
                    .contains("requirementFor", "analytics")
                    .findAll();

            // Once a value is known and no user consents are stored, the current value is kept. On
            // the very first load there is nothing to keep, so the code falls through and the
            // result depends only on whether any consents are required.
            if (isAnalyticConsent != null && userConsentRealm.isEmpty()) {
                //No user consents stored yet, keep the current value
                return isAnalyticConsent;
            }

            for (BelsatroUserConsentData userConsentData : userConsentRealm) {
                // Denied entries leave their key in the set. For example, if a and b are required,
                // a is granted and b is denied, then {b} is left and consent is false. If nothing
                // is required, the set is empty and consent is true.
                if (userConsentData.isConsent()) {
                    //If user gives consent then remove it from the left list
                    consentSet.remove(userConsentData.getConsentKey());
                }
            }

            QLog.d(TAG, "consentsLeftFor: %s", Arrays.toString(consentSet.toArray()));
            return consentSet.isEmpty();
        }).getData();

        isAnalyticConsent = DefaultValues.orDefault(isConsent, Boolean.FALSE);
        QLog.d(TAG, "isAnalyticConsent: %s", isAnalyticConsent);
        // Keeps Firebase's own collection state in step with the cached flag.
        firebaseAnalytics.setAnalyticsCollectionEnabled(isAnalyticConsent);
    }
}

/*
 * Saves user consent choices as BelsatroUserConsentData in Realm and queues one "consent" analytic
 * per saved choice. The saves only queue: nothing is logged or broadcast until updateUserConsents
 * runs, so one call can flush several saves. That call refreshes analytic consent and the Firebase
 * profile. It sends UpdateUserConsent when the user is logged in and local consents exist, then
 * logs the queued analytics and notifies listeners. The listener set and the analytic queue are
 * each guarded by their own lock.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.user.UpdateUserConsent;
import com.belsatro.sdk.util.BelsatroSimpleResultListener;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BelsatroConsentSettings {
    private static final String TAG = "C-ConsentSettings";
    /**
     * Source-only marker with no members, grouping the CONSENT and SUB_CONSENT type strings below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeOfConsent {
    }
    public static final String CONSENT = "consent";
    public static final String SUB_CONSENT = "sub-consent";
    public static final String CONSENT_TYPE_INTEREST = "interest";
    public static final String CONSENT_TYPE_PRIMARY = "primary";
    /**
     * Source-only marker for the consent type strings below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConsentType {
    }
    public static final String REQUIREMENT_FOR_ANALYTICS = "analytics";
    public static final String REQUIREMENT_FOR_IMAGES = "images";

    public static final String REQUIREMENT_FOR_ADS = "ads";
    /**
     * A set, so adding the same listener twice keeps one entry.
     */
    private final Set<BelsatroSimpleResultListener> listeners = new HashSet<>();
    /**
     * Filled by the save methods and drained by logAnalytics.
     */
    private final List<CABuilder> analyticList = new ArrayList<>();

    /**
     * Inserts or replaces the stored record with the same primary key, so it must run inside a
     * write transaction.
     */
    private static void internalConsentSaveInTransaction(BelsatroUserConsentData model, Realm realm) {
        realm.copyToRealmOrUpdate(model);
    }

    /**
     * BelsatroConsentData is marked CONSENT. Every other implementation is marked SUB_CONSENT.
     */
    private BelsatroUserConsentData internalMakeUserConsentData(BelsatroConsentInterface model, boolean isAllowed, boolean clickAll) {
        String key = model.getKey();
        BelsatroUserConsentData userModel = new BelsatroUserConsentData();
        userModel.setConsentKey(key);
        userModel.setConsent(isAllowed);
        userModel.setConsentType(model.getConsentType());
        userModel.setVersion(model.getVersion());
        userModel.setAcceptAll(clickAll);
        userModel.setRequirementFor(model.getRequirementFor());
        if (model instanceof BelsatroConsentData) {
            userModel.setType(CONSENT);
        } else {
            userModel.setType(SUB_CONSENT);
        }
        return userModel;
    }

    /**
     * Logs the builders in queue order and clears them under the same lock, so each builder is
     * logged only once.
     */
    private void logAnalytics() {
        synchronized (analyticList) {
            for (CABuilder analyticBuilder : analyticList) {
                analyticBuilder.log();
            }
            analyticList.clear();
        }
    }

    /**
     * A null model is skipped; int_consent is 1 when allowed and 0 otherwise.
     */
    private void queueConsentAnalytic(BelsatroConsentInterface model, boolean isAllowed) {
        if (model == null) {
            return;
        }

        String consentKey = model.getKey();
        CABuilder builder = BelsatroAnalytic.event("consent")
                .addData("key", consentKey)
                .addData("int_consent", isAllowed ? 1 : 0);
        synchronized (analyticList) {
            analyticList.add(builder);
        }
    }

    /**
     * Listeners are called while the set's lock is held, in HashSet order, which is unspecified.
     */
    private void updateListeners() {
        synchronized (listeners) {
            for (BelsatroSimpleResultListener listener : listeners) {
                listener.onResult();
            }
        }
    }

    public void addOnConsentChangeListener(BelsatroSimpleResultListener belsatroSimpleResultListener) {
        synchronized (listeners) {
            listeners.add(belsatroSimpleResultListener);
        }
    }

    /**
     * Saves user consent
     *
     * @param model     The consent model --> Key to the given <i>BelsatroConsentData</i>
     * @param isAllowed <code>True</code> if allowed by user to use the given <i>BelsatroConsentData</i>
     * @param clickAll  If the user clicked "Accept All" when choosing to <i>isAllowed</i> or not
     */
    public void saveConsent(BelsatroConsentInterface model, boolean isAllowed, boolean clickAll) {
        // Like saveConsentInTransaction, this queues a consent analytic.
        BelsatroUserConsentData userModel = internalMakeUserConsentData(model, isAllowed, clickAll);
        // The write runs asynchronously, so the analytic below can be queued before the record is
        // stored.
        BelsatroRealmHelper.transaction((Realm realm) -> internalConsentSaveInTransaction(userModel, realm))
                .runTransactionAsync();
        queueConsentAnalytic(model, isAllowed);
    }

    /**
     * The caller's open write transaction is used directly, so several consents can be saved in
     * one transaction.
     */
    public void saveConsentInTransaction(BelsatroConsentInterface model, boolean isAllowed, boolean clickAll, Realm realm) {
        BelsatroUserConsentData userModel = internalMakeUserConsentData(model, isAllowed, clickAll);
        internalConsentSaveInTransaction(userModel, realm);
        queueConsentAnalytic(model, isAllowed);
    }

    public void updateUserConsents() {
        // Update analytics
        BelsatroAnalyticService.updateAnalyticConsent();

        // Update my profile to Firebase
        BelsatroSettings.user().updateMyProfileToFirebase();

        // Check user is logged before updating consent
        if (BelsatroSettings.user().isLoggedIn()) {
            BelsatroRealmHelper.transaction(realm -> {
                        // The transaction only counts stored consent records.
                        return realm.where(BelsatroUserConsentData.class).count() > 0L;
                    })
                    .onResult(hasLocalConsents -> {
                        // Boolean.TRUE.equals also treats a null result as false.
                        if (Boolean.TRUE.equals(hasLocalConsents)) {
                            new UpdateUserConsent()
                                    .setOnAfterRequestListener(isOk -> QLog.d(TAG, "updateUserConsent(): %s", isOk))
                                    .runRequest();
                        }
                    })
                    .runTransactionAsync();
        }
        // Runs whether or not the user is logged in, and without waiting for the asynchronous
        // request.
        logAnalytics();

        updateListeners();
    }

}

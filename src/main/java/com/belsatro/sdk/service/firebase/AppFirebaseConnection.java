/*
 * Keeps one app's locally stored data in step with its Firebase node by fetching it again when the
 * node reports a newer update time. The base class passes node changes to
 * internalFirebaseDataChange. That method compares the Firebase timestamp with the internal update
 * time stored in Realm and, unless Firebase is no newer, starts a FetchAppData request. A
 * successful request calls the inherited onUpdate. Instances are made only through init, which
 * binds the key used for both the path and the database lookup.
 */
package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.app.FetchAppData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.Map;

/**
 * Keeps track of Firebase paths and fetches
 * AppData changes from server, by listening Firebase "apps/..." path
 */

public class AppFirebaseConnection extends FirebaseConnection {

    private static final String APP_PATH = "apps/";                                                     // Firebase path

    private final String appKey;                                                                        // Firebase path key

    private AppFirebaseConnection(String appKey) {
        this.appKey = appKey;
    }

    private void fetchAppData(Date latestUpdate) {
        // With an empty key no request is sent, so onUpdate is not called for this change.
        if (CTextUtils.isEmpty(appKey)) return;                                                 // Invalid app key

        new FetchAppData(appKey, latestUpdate)
                .setOnSuccessListener(this::onUpdate)
                .runRequest();
    }

    // get AppData "internal_update" from database
    private Date getInternalUpdate() {
        // Yields null when no app data is stored for the key, which makes the caller fetch
        // whatever the Firebase time is.
        return BelsatroRealmHelper.read(realm -> {
                    BelsatroAppData data = BelsatroAppData.getAppData(realm, appKey);
                    if (data != null) {
                        return data.getInternalUpdateTime();
                    }
                    return null;
                }
        ).getData();
    }

    public static AppFirebaseConnection init(String appKey) {
        return new AppFirebaseConnection(appKey);
    }

    @Override
    public String getPath() {
        return APP_PATH + appKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> data) {
        Date firebaseDate = FirebaseUtil.getFirebaseUpdateTimestamp(data);
        Date internalUpdate = getInternalUpdate();

        // Skips only when both dates exist and Firebase is equal or older: Firebase 10:00 against
        // internal 10:00 skips, 10:01 fetches, and a null on either side fetches.
        if (firebaseDate != null && internalUpdate != null &&
                !firebaseDate.after(internalUpdate)) {
            QLog.d(getTag(), "No need to update firebase timestamp[%s]", BelsatroUtil.time().timeServerFormat(firebaseDate));
            return;
        }

        // The Firebase date, possibly null, goes to the request as its latest-update value.
        fetchAppData(firebaseDate);
    }
}

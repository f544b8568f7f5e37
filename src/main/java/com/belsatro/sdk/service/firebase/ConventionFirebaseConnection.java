/*
 * Watches one convention's Firebase node and, when its timestamp is newer than the stored internal
 * update time, fetches the convention and all of its timeslots. The convention request and a chain
 * of paged timeslot requests run side by side, and each sets its own flag when it is done.
 * onUpdate reaches the base class only after both flags are set. Both flags are cleared at the
 * start of each fetchConvention.
 */
package com.belsatro.sdk.service.firebase;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.service.web.request.convention.FetchSingleConvention;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.Map;

/**
 * Keeps track of Firebase paths and fetches
 * Convention changes from server, by listening Firebase "conventions/..." path
 */

public class ConventionFirebaseConnection extends FirebaseConnection {

    /**
     * The path is this prefix followed by the convention key.
     */
    private static final String CONTEST_PATH = "conventions/";

    private boolean isConventionDataFetched = false;
    private boolean isTimeslotsDataFetched = false;

    private final String conventionKey;

    private ConventionFirebaseConnection(String conventionKey) {
        this.conventionKey = conventionKey;
    }

    private void fetchConvention(Date firebaseUpdate) {
        if (TextUtils.isEmpty(conventionKey)) return;

        isConventionDataFetched = false;
        isTimeslotsDataFetched = false;

        new FetchSingleConvention(conventionKey, firebaseUpdate)
                .setOnAfterRequestListener(hasData -> {
                    if (hasData) {
                        isConventionDataFetched = true;
                        onUpdate();
                    }
                })
                .runRequest();

        // A null token asks for the first page.
        fetchTimeslots(null);
    }

    // Fetches timeslots page by page until there is no next token
    private void fetchTimeslots(String nextToken) {
        // Every page sets its own start time, so the logged duration covers only the final page
        // request.
        long startTime = System.currentTimeMillis();
        FetchConventionTimeslots request = new FetchConventionTimeslots(conventionKey, nextToken);
        request.setOnAfterRequestListener(hasData -> {
            // The hasData value is not read. A non-empty next token requests another page, and
            // only a page without one marks the timeslots as done.
            String nextNextToken = request.getNextNextToken();
            if (!CTextUtils.isEmpty(nextNextToken)) {
                fetchTimeslots(nextNextToken);
            } else {
                QLog.i(getTag(), "Convention Timeslots fetched [%s]", BelsatroUtil.time().logTimeFrom(startTime));
                isTimeslotsDataFetched = true;
                onUpdate();
            }
        })
                .runRequest();
    }

    // get ConventionData "internal_update" from database
    private Date getInternalUpdate() {
        return BelsatroRealmHelper.read(realm -> {
                    // The record is looked up by its "key" field.
                    BelsatroConventionData data = realm.where(BelsatroConventionData.class).equalTo("key", conventionKey).findFirst();
                    if (data != null) {
                        return data.getInternalUpdateTime();
                    }
                    return null;
                }
        ).getData();
    }

    public static ConventionFirebaseConnection init(String contestKey) {
        return new ConventionFirebaseConnection(contestKey);
    }

    @Override
    public String getPath() {
        return CONTEST_PATH + conventionKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> map) {
        QLog.d(getTag(), "onConventionFirebaseUpdate: %s", conventionKey);
        Date firebaseDate = FirebaseUtil.getFirebaseUpdateTimestamp(map);
        Date internalUpdate = getInternalUpdate();

        // Either date may be null here.
        QLog.d(getTag(), "Firebase update[%s] old[%s]",
                BelsatroUtil.time().formatServerTime(firebaseDate),
                BelsatroUtil.time().formatServerTime(internalUpdate));

        // Fetches unless both dates exist and Firebase is equal to or older than the stored time.
        // A null on either side always fetches.
        if (firebaseDate != null && internalUpdate != null &&
                !firebaseDate.after(internalUpdate)) {
            return;
        }

        QLog.i(getTag(), "updating Convention data");
        fetchConvention(firebaseDate);

    }

    @Override
    public void onUpdate() {
        // Blocks notification until both the convention and the last timeslot page are done.
        if (isConventionDataFetched && isTimeslotsDataFetched) {
            super.onUpdate();
        }
    }
}

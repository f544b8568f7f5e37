/*
 * Listens under "screens/<screenKey>" and refetches that single screen when the pushed
 * "updated_firebase" time is newer than the stored screen's internal update time. Instances come
 * only from init, because the constructor is private. A successful fetch calls onUpdate, which
 * posts the registered listener to the UI thread.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.app.FetchSingleScreen;

import java.util.Date;
import java.util.Map;

/**
 * Listen firebase for screen updates.
 */
public class ScreenFirebaseConnection extends FirebaseConnection {

    private static final String SCREEN_PATH = "screens/";

    private final String screenKey;

    /**
     * Set up screen connection.
     *
     * @param screenKey screen key
     * @return connection
     */
    public static ScreenFirebaseConnection init(String screenKey) {
        return new ScreenFirebaseConnection(screenKey);
    }

    private ScreenFirebaseConnection(String screenKey) {
        this.screenKey = screenKey;
    }

    @Override
    public String getPath() {
        return SCREEN_PATH + screenKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> dataMap) {
        Date firebaseUpdate = FirebaseUtil.getFirebaseUpdateTimestamp(dataMap);
        Date internalUpdate = getInternalUpdate();
        // Because && binds before ||, a missing Firebase time always counts as up to date and
        // skips the fetch, unlike the map and survey connections. A missing local time with a
        // present Firebase time fetches. For example, Firebase 09:00 with local 09:30 skips.
        boolean isUpToDate = firebaseUpdate == null || internalUpdate != null && !firebaseUpdate.after(internalUpdate);
        if (isUpToDate) {
            QLog.d(getTag(), "No need to update firebase timestamp[%s]", firebaseUpdate);
            return;
        }
        fetchScreenData(firebaseUpdate);
    }

    /**
     * Finds the first stored screen whose "key" field equals screenKey and returns its internal
     * update time, or null when none is stored.
     */
    private Date getInternalUpdate() {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroScreenData screen = realm.where(BelsatroScreenData.class).equalTo("key", screenKey).findFirst();
            if (screen != null) {
                return screen.getInternalUpdateTime();
            }
            return null;
        }).getData();
    }

    /**
     * The Firebase time is passed on to the request. Success calls onUpdate, and nothing is
     * notified on failure.
     */
    private void fetchScreenData(Date date) {
        new FetchSingleScreen(screenKey, date)
                .setOnSuccessListener(this::onUpdate)
                .runRequest();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
    }
}

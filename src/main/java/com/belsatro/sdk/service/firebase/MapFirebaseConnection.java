/*
 * Listens for Realtime Database changes under "maps/<mapKey>" and refetches the map and all of its
 * marker pages when the pushed "updated_firebase" time is newer than the stored map's update time,
 * or when either time is missing. The map request and the paged marker requests run independently.
 * Each one sets its own flag when it completes, and the onUpdate override only passes the
 * notification on to the base class after both flags are true. Stored times come from Realm, and
 * pushed times come from FirebaseUtil.
 */
package com.belsatro.sdk.service.firebase;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.map.FetchMap;
import com.belsatro.sdk.service.web.request.map.FetchMapMarkers;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Date;
import java.util.Map;

/**
 * Listen firebase for map updates.
 */
public class MapFirebaseConnection extends FirebaseConnection {

    private static final String MAP_PATH = "maps/";

    private final String mapKey;
    private boolean isMapDataFetched = false;
    private boolean isMarkerDataFetched = false;

    /**
     * Set up map connection.
     *
     * @param mapKey single map key application relational
     * @return map connection
     */
    public static MapFirebaseConnection init(String mapKey) {
        return new MapFirebaseConnection(mapKey);
    }

    public MapFirebaseConnection(String mapKey) {
        this.mapKey = mapKey;
    }

    @Override
    public String getPath() {
        return MAP_PATH + mapKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> dataMap) {
        QLog.d(getTag(), "internalMapFirebaseDataChange");
        Date firebaseUpdate = FirebaseUtil.getFirebaseUpdateTimestamp(dataMap);
        Date internalUpdate = getUpdateDate();
        // Up to date only when both times exist and the Firebase time is not later. For example,
        // Firebase 10:00 with local 10:00 skips, while Firebase 10:05 with local 10:00 refetches.
        // A missing time on either side forces a refetch.
        boolean isUpToDate = firebaseUpdate != null && internalUpdate != null && !firebaseUpdate.after(internalUpdate);
        if (isUpToDate) {
            return;
        }
        fetchMap(firebaseUpdate);
    }

    /**
     * Returns the update time of the stored map with this key, or null when no such map is stored
     * yet.
     */
    private Date getUpdateDate() {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroMapData map = BelsatroMapData.getMap(realm, mapKey);
            if (map != null) {
                return map.getUpdated();
            }
            return null;
        }).getData();
    }

    /**
     * The first call passes a null cursor. After each page, a non-empty next page key starts the
     * request for the following page. Only an empty key marks the markers as fetched and tries to
     * notify.
     */
    private void fetchMarkers(String endCursor) {
        FetchMapMarkers markers = new FetchMapMarkers(mapKey, endCursor);
        markers.setOnAfterRequestListener(data -> {
            String cursor = markers.getNextPageKey();
            if (!CTextUtils.isEmpty(cursor)) {
                fetchMarkers(cursor);
            } else {
                isMarkerDataFetched = true;
                onUpdate();
            }
        });
        markers.runRequest();
    }

    private void fetchMap(Date date) {
        // An empty key starts no requests and leaves both flags unchanged.
        if (TextUtils.isEmpty(mapKey)) return;

        // Both flags are cleared before the new requests start, so onUpdate stays gated until the
        // map and every marker page have completed again.
        isMapDataFetched = false;
        isMarkerDataFetched = false;
        new FetchMap(mapKey, date)
                .setOnAfterRequestListener(e -> {
                    isMapDataFetched = true;
                    onUpdate();
                })
                .runRequest();
        // Marker paging starts straight after the map request is launched, without waiting for it.
        // The order in which they finish doesn't matter because onUpdate checks both flags.
        fetchMarkers(null);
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

    /**
     * Each completion calls this method, but listeners are only notified once both flags are true.
     * For example, if the map is done while markers are still paging, nothing is sent.
     */
    @Override
    public void onUpdate() {
        if (isMapDataFetched && isMarkerDataFetched) {
            super.onUpdate();
        }
    }
}

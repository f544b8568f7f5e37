package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.service.BelsatroWorkService;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseConnectionHelper {

    /**
     * Dispatch firebase data change to connection.
     *
     * @param firebaseConnection connection
     * @param dataMap            firebase data snapshot
     */
    public static void dispatchDataChange(FirebaseConnection firebaseConnection, Map dataMap) {
        // Runs on the work service rather than the caller's thread, so implementations may block.
        BelsatroWorkService.execute(() -> {
            if (dataMap != null) {
                //noinspection unchecked
                firebaseConnection.internalFirebaseDataChange(dataMap);
            } else {
                // A null snapshot becomes an empty map, so implementations see a null update
                // timestamp, never a null map.
                firebaseConnection.internalFirebaseDataChange(new HashMap<String, Object>());
            }
        });
    }

    /**
     * Get firebase connection path.
     *
     * @param firebaseConnection connection
     * @return path
     */
    public static String getConnectionPath(FirebaseConnection firebaseConnection) {
        return firebaseConnection.getPath();
    }
}

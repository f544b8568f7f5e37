package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.util.BelsatroResultListener;

import java.util.Map;

/**
 * Firebase connection interface used by {@link FirebaseConnection}
 */
public interface FirebaseConnectionInterface {

    /**
     * Start listening on changes in real-time database.
     *
     * @param firebaseConnection connection interface
     */
    void startListening(FirebaseConnection firebaseConnection);

    /**
     * Stop listening on changes in real-time database.
     *
     * @param firebaseConnection connection interface
     */
    void stopListening(FirebaseConnection firebaseConnection);

    /**
     * @param firebaseConnection connection interface
     * @param dataMap            save data to firebase.
     */
    void saveData(FirebaseConnection firebaseConnection, Map<String, Object> dataMap);

    /**
     * @param firebaseConnection connection interface
     * @param dataMap            update values to firebase.
     */
    void updateData(FirebaseConnection firebaseConnection, Map<String, Object> dataMap);

    /**
     * Delete given firebase path on root database.
     *
     * @param relativePath target to delete, relative to firebase database root path.
     * @param listener     result listener.
     */
    void delete(String relativePath, BelsatroResultListener<Boolean> listener);

    /**
     * Get Firebase cloud messaging token.
     *
     * @param listener result listener.
     */
    void getCloudMessagingToken(BelsatroResultListener<String> listener);

    /**
     * Firebase user unique ID.
     *
     * @return database root UID for firebase user
     */
    String getFirebaseUserID();

}

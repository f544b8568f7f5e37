package com.belsatro.sdk;

import io.realm.Realm;

// Helper class for querying with realm.
public abstract class RealmQueryHelper {

    /**
     * Returns the first match or null. Callers cast the result to the queried model type.
     */
    public static Object findFirstByField(Realm realm, Class modelType, String fieldName, String value) {
        return realm.where(modelType).equalTo(fieldName, value).findFirst();
    }

}

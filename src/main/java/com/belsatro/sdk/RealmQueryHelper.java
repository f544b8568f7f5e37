package com.belsatro.sdk;

import io.realm.Realm;
import io.realm.RealmObject;

// Helper class for querying with realm.
public abstract class RealmQueryHelper {

    /**
     * Returns the first match or null, typed as the queried model.
     */
    public static <E extends RealmObject> E findFirstByField(Realm realm, Class<E> modelType, String fieldName, String value) {
        return realm.where(modelType).equalTo(fieldName, value).findFirst();
    }

}

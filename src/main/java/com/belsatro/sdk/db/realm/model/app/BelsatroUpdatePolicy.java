/*
 * Realm record that holds the app update policy as one raw string from the JSON key policy; the
 * value is not checked here.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The app update policy.
 */
public class BelsatroUpdatePolicy extends RealmObject {

    @Expose
    @SerializedName("policy")
    private String policy;

    public String getPolicy() {
        return policy;
    }
}

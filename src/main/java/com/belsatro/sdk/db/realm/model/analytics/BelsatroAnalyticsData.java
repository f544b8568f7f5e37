/*
 * Realm-persisted model holding a single utm string, which Gson reads from and writes to the JSON
 * key of the same name.
 */
package com.belsatro.sdk.db.realm.model.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroAnalyticsData extends RealmObject {

    @Expose @SerializedName("utm")
    private String utm;

    public String getUtm() {
        return utm;
    }

    public void setUtm(String utm) {
        this.utm = utm;
    }
}

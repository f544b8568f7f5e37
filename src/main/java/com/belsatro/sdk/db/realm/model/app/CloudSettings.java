/*
 * Realm record holding the app's cloud region string and the time its settings were last updated,
 * both parsed from JSON by Gson.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import java.util.Date;

/**
 * Cloud settings of the app.
 */
public class CloudSettings extends RealmObject {

    @Expose
    @SerializedName("region")
    private String region;

    @Expose
    @SerializedName("updated")
    private Date updated;
}

/*
 * Realm record of an AdMob unit parsed from the ad JSON, holding its unit id and format as plain
 * strings.
 */
package com.belsatro.sdk.db.realm.model.ad;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * An AdMob ad unit.
 */
public class AdMobData extends RealmObject {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("format")
    private String format;
}

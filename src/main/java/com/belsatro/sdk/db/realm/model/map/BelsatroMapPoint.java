/*
 * Holds one latitude and longitude pair read from "lat" and "lon"; a value missing from the JSON
 * stays 0.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * A point on a map.
 */
public class BelsatroMapPoint extends RealmObject {

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lon")
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}

/*
 * Realm record of a background gradient: a type string, the start, center and end colors as raw
 * strings, and an angle, all returned unchanged.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * A background gradient.
 */
public class BelsatroGradient extends RealmObject {

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("start_color")
    private String startColor;

    @Expose
    @SerializedName("center_color")
    private String centerColor;

    @Expose
    @SerializedName("end_color")
    private String endColor;

    /**
     * A primitive int, so a gradient sent without an angle reads 0.
     */
    @Expose
    @SerializedName("angle")
    private int angle;

    public String getType() {
        return type;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getCenterColor() {
        return centerColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public int getAngle() {
        return angle;
    }
}

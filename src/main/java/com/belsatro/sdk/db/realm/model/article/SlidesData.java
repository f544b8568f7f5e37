/*
 * Holds slide settings read from JSON as a Realm object: a duration and an is_show_balls flag,
 * each with a plain getter and setter.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class SlidesData extends RealmObject {

    /**
     * Stored as a raw int with no unit or range check. It stays 0 when the JSON has no duration
     * key.
     */
    @Expose
    @SerializedName("duration")
    private int duration;

    @Expose
    @SerializedName("is_show_balls")
    private boolean isShowBalls;

    public SlidesData() {
        super();
    }


    //************************
    // Getters
    //************************

    public int getDuration() {
        return duration;
    }

    public boolean isShowBalls() {
        return isShowBalls;
    }


    //************************
    // Setters
    //************************

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setShowBalls(boolean showBalls) {
        isShowBalls = showBalls;
    }
}

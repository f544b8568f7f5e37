package com.belsatro.sdk.db.realm.model.article;

import json.JsonField;
import json.JsonFieldName;

import io.realm.RealmObject;

/**
 * Slide settings read from JSON.
 */
public class SlidesData extends RealmObject {

    /**
     * Primitive int, so a new object reads 0 until a value is set.
     */
    @JsonField
    @JsonFieldName("duration")
    private int duration;

    @JsonField
    @JsonFieldName("is_show_balls")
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

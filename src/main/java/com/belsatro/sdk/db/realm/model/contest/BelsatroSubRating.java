package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Similar to BelsatroSubRatingConfig
 */
public class BelsatroSubRating extends RealmObject {

    /**
     * The JSON key here is "subrating_id", while BelsatroSubRatingConfig reads "sub_rating_id".
     * Both spellings must stay as they are.
     */
    @Expose
    @SerializedName("subrating_id")
    private String SubratingId;

    @Expose
    @SerializedName("value")
    private int value;


    public BelsatroSubRating() {}

    public String getSubratingId() {
        return SubratingId;
    }

    public int getValue() {
        return value;
    }

    public void setSubratingId(String subratingId) {
        SubratingId = subratingId;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

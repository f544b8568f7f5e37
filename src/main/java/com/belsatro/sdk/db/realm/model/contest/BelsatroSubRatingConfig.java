package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Similar to BelsatroSubRating
 *
 {
 "sub_rating_id": String,
 "title": String,
 "max_votes": Integer
 }
 */
public class BelsatroSubRatingConfig extends RealmObject {

    /**
     * The key is "sub_rating_id", unlike "subrating_id" in BelsatroSubRating. maxVotes defaults to
     * 0 when "max_votes" is absent.
     */
    @Expose
    @SerializedName("sub_rating_id")
    private String subratingId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("max_votes")
    private int maxVotes;


    public BelsatroSubRatingConfig() {}

    public int getMaxVotes() {
        return maxVotes;
    }

    public String getSubratingId() {
        return subratingId;
    }

    public String getTitle() {
        return title;
    }

    public void setMaxVotes(int maxVotes) {
        this.maxVotes = maxVotes;
    }

    public void setSubratingId(String subratingId) {
        this.subratingId = subratingId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

package com.belsatro.sdk.db.realm.model.contest;

import json.JsonField;
import json.JsonFieldName;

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
    @JsonField
    @JsonFieldName("sub_rating_id")
    private String subratingId;

    @JsonField
    @JsonFieldName("title")
    private String title;

    @JsonField
    @JsonFieldName("max_votes")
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

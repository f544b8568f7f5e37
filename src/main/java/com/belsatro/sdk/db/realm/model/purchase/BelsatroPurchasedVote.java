/*
 * Holds the vote part of a purchase: the contest and participant it is for, and how many votes it
 * carries. BelsatroPurchaseData.setVote copies the contest and participant keys from this object.
 * The setters let code build a vote before attaching it to a purchase.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The votes a purchase gives.
 */
public class BelsatroPurchasedVote extends RealmObject {

    @Expose
    @SerializedName("contest_key")
    private String contestKey;

    @Expose
    @SerializedName("participant_key")
    private String participantKey;

    /**
     * A missing "count" reads as 0.
     */
    @Expose
    @SerializedName("count")
    private int count;

    public String getContestKey() {
        return contestKey;
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

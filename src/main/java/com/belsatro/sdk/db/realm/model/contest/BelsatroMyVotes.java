/*
 * Holds the user's own votes for one participant: free, paid and total counts, a voted flag and
 * the sub ratings. The JSON fills these, and the setters let them be changed on the device. The
 * previous unique voter count lives only on the device, and hasVoted combines the total and the
 * flag into a single answer.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The user's own votes for a participant.
 */
public class BelsatroMyVotes extends RealmObject {

    @Expose
    @SerializedName("free_count")
    private int freeCount;

    @Expose
    @SerializedName("paid_count")
    private int paidCount;

    @Expose
    @SerializedName("total_count")
    private int totalCount;

    private long previousUniqueVoterCount;

    @Expose
    @SerializedName("is_voted")
    private boolean isVoted;

    @Expose
    @SerializedName("sub_ratings")
    private RealmList<BelsatroSubRating> subRatings;

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public long getPreviousUniqueVoterCount() {
        return previousUniqueVoterCount;
    }

    public void setPreviousUniqueVoterCount(long previousUniqueVoterCount) {
        this.previousUniqueVoterCount = previousUniqueVoterCount;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public void setVoted(boolean isVoted) {
        this.isVoted = isVoted;
    }

    public RealmList<BelsatroSubRating> getSubRatings() {
        return subRatings;
    }

    public void setSubRatings(RealmList<BelsatroSubRating> subRatings) {
        this.subRatings = subRatings;
    }

    /**
     * True when the total is above zero or the flag is set. For example, a total of 0 with isVoted
     * true gives true, a total of 2 with isVoted false gives true, and a total of 0 with isVoted
     * false gives false.
     */
    public boolean hasVoted() {
        return totalCount > 0 || isVoted;
    }
}

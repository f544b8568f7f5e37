/*
 * Stores a contest entry's vote counts under a Realm primary key, keeping the raw counts exactly
 * as set and the locally recorded votes beside them. The getters for total votes and unique voters
 * add the local votes only while the raw unique-voter count still equals the count stored with
 * those votes.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.service.log.QLog;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Primary key: key
 */
public class VoteCountData extends RealmObject implements DataUpdateInterface {

    @Expose
    @PrimaryKey
    private String key;
    private String contestKey;
    private int position;
    private long totalVoteCount;
    private long uniqueVoterCount;
    private BelsatroMyVotes myVotes;
    private Date internalUpdateTime;

    public VoteCountData() {}

    /**
     * Returns an unmanaged instance with position and counts at 0 and no local votes; Realm does
     * not store it until it is copied in.
     */
    public static VoteCountData create(String key, String contestKey) {
        VoteCountData voteCount = new VoteCountData();
        voteCount.setKey(key);
        voteCount.setContestKey(contestKey);
        return voteCount;
    }

    // Local votes are added only while the server's voter count is unchanged since voting
    private boolean showMyVotes() {
        return (myVotes != null
                && myVotes.hasVoted()
                && myVotes.getPreviousUniqueVoterCount() == uniqueVoterCount); //using the raw returned value
    }

    public String getContestKey() {
        return contestKey;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public String getKey() {
        return key;
    }

    /**
     * When none is stored, this returns a new unmanaged BelsatroMyVotes that is not attached to
     * this object. Changes to it are lost unless it is passed to setMyVotes.
     */
    public BelsatroMyVotes getMyVotes() {
        if(myVotes != null) {
            return myVotes;
        } else {
           return new BelsatroMyVotes();
        }
    }

    public int getPosition() {
        return position;
    }

    public long getRawUniqueVoterCount() {
        return uniqueVoterCount;
    }

    /**
     * Compensate for local votes
     */
    public long getTotalVoteCount() {
        // With a raw total of 120, 40 raw unique voters and local votes totalling 3 recorded at a
        // previous count of 40, this returns 123 and the voter count is 41. Once a refresh sets
        // the raw unique count to 41, the check fails and the raw values come back.
        if(myVotes != null && showMyVotes()) {
            return totalVoteCount + myVotes.getTotalCount();
        } else {
            return totalVoteCount;
        }
    }

    /**
     * Compensate for local votes
     */
    public long getUniqueVoterCount() {
        if(myVotes != null && showMyVotes()) {
            return uniqueVoterCount + 1; //count the local voter
        } else {
            return uniqueVoterCount;
        }
    }

    /**
     * Unlike the count getters, this skips the voter-count check, so it can stay true after the
     * local votes are no longer added.
     */
    public boolean hasVoted() {
        if(myVotes == null) {
            return false;
        } else {
            return myVotes.hasVoted();
        }
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    @Override
    public void setInternalUpdateTime(Date date) {
        this.internalUpdateTime = date;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMyVotes(BelsatroMyVotes myVotes) {
        // A mismatch between this object's managed state and that of myVotes is only logged, and
        // the value is assigned either way.
        if(myVotes != null && (isManaged() != myVotes.isManaged())) {
            QLog.w("ERROR", "myVotes not correctly managed");
        }
        this.myVotes = myVotes;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTotalVoteCount(long totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    public void setUniqueVoterCount(long uniqueVoterCount) {
        this.uniqueVoterCount = uniqueVoterCount;
    }
}

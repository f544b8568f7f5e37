/*
 * Compares a participant's paid vote count at a baseline with a later reading from the database.
 * initialVotes is fixed at construction. cachedVotes is either assigned by a caller or loaded on
 * the first call to getPaidDelta or hasNewPaidVotes. It is not reread afterwards unless
 * reassigned.
 */
package com.belsatro.sdk.activity.purchase;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import androidx.arch.core.util.Function;

public final class VoteCountState {
    public final String participantKey;
    public final BelsatroMyVotes initialVotes;
    public BelsatroMyVotes cachedVotes;

    public VoteCountState(@NonNull String participantKey, @NonNull BelsatroMyVotes initial){
        this.participantKey = participantKey;
        this.initialVotes =initial;
    }

    public static BelsatroMyVotes loadMyVotes(final String participantKey) {
        BelsatroParticipantData participant = BelsatroRealmHelper.read((realm)-> BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();
        BelsatroMyVotes myVotes = participant != null ? participant.getVoteCountData().getMyVotes() : null;
        // A missing participant or missing votes yields an empty BelsatroMyVotes, so callers never
        // get null.
        if(myVotes==null) myVotes = new BelsatroMyVotes();
        return myVotes;
    }

    /**
     * Returns the cached paid count minus the initial one. For example, 5 and 2 give 3, and the
     * result is negative if the count fell.
     */
    public final int getPaidDelta(){
        Function<BelsatroMyVotes,Integer> getter = (votes)->votes.getPaidCount();
        if (cachedVotes == null) cachedVotes = loadMyVotes(participantKey);
        int cachedCount = cachedVotes !=null?getter.apply(cachedVotes):0;
        int initCount = getter.apply(initialVotes);
        return cachedCount - initCount;
    }

    /**
     * True only when the later paid count is strictly above the baseline, so an unchanged or lower
     * count reports no new votes.
     */
    public final boolean hasNewPaidVotes(){
        Function<BelsatroMyVotes,Integer> getter = (votes)->votes.getPaidCount();
        if (cachedVotes == null) cachedVotes = loadMyVotes(participantKey);
        int cachedCount = cachedVotes !=null?getter.apply(cachedVotes):0;
        int initCount = getter.apply(initialVotes);
        return cachedCount > initCount;
    }
}

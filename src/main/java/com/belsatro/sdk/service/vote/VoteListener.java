/*
 * Callback that reports a vote count as an int for one participant in one contest.
 */
package com.belsatro.sdk.service.vote;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public interface VoteListener {
    void onVoteChange(BelsatroContestData contestData, BelsatroParticipantData participantData, int votes);
}

/*
 * Callback for a failed vote that receives the contest, the participant and a JSON object from the
 * vote attempt.
 */
package com.belsatro.sdk.service.vote;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import org.json.JSONObject;

public interface VoteErrorListener {
    void onVoteError(BelsatroContestData contestData, BelsatroParticipantData participantData, JSONObject json);
}

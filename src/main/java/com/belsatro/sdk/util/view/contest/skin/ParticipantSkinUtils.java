/*
 * Static vote helpers for the participant skins. One sends a vote through BelsatroVoteService, and
 * two decide whether a skin offers the normal vote button or the buy-votes button. Null contest
 * data always leads to no action or false.
 */
package com.belsatro.sdk.util.view.contest.skin;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;

import io.realm.Realm;

/**
 * Vote helpers shared by the participant skins. The vote service enforces the limits; these only
 * decide which button a skin offers.
 */
public final class ParticipantSkinUtils {

    /**
     * Not instantiable; every member is static.
     */
    private ParticipantSkinUtils() {
    }

    /**
     * Votes for the participant. Without a free vote the service answers 449 and opens the shop
     * when paid votes can be bought.
     */
    public static void performVote(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // Without both objects there are no keys to send, so nothing is sent.
        if (contestData == null || participantData == null) return;

        BelsatroVoteService.getInstance().setVote(contestData.getKey(), participantData.getKey(), null, null, false);
    }

    /**
     * A free vote can be given now in a running contest.
     */
    public static boolean canShowNormalVoteButton(Realm realm, BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // The null checks and the running state are tested first, so the service is asked about
        // free votes only for a running contest with both objects present.
        return contestData != null && participantData != null && contestData.isRunning()
                && BelsatroVoteService.canGiveFreeVote(contestData, participantData, realm);
    }

    /**
     * Paid votes are on sale for the contest and the paid limits still allow one for this
     * participant.
     */
    public static boolean canShowBuyVotesButton(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // The contest's paid-vote flag is checked before the service is asked about the paid
        // limits.
        return contestData != null && contestData.isPaidVoteAllowed()
                && BelsatroVoteService.canGiveStarVote(contestData, participantData);
    }
}

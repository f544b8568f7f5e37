/*
 * Declares the contract for a set of participant control fragments, placed top, bottom and in the
 * scroll sheet, that are refreshed whenever another participant is selected.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public interface BelsatroParticipantControls {
    Fragment attachTop();

    Fragment attachBottom();

    Fragment attachScroll();

    void updateControls(BelsatroContestData contestData, BelsatroParticipantData participantData, int position);
}

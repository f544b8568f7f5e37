/*
 * Supplies the vote screen's participant controls: a top fragment, no scroll fragment and a bottom
 * `BottomVoteFragment`. Each `attach` call creates a new fragment and keeps a reference to it.
 * `updateControls` then copies the contest, participant and position into whichever fragments
 * exist and asks each to refresh, so an `attach` call must come before updates reach that
 * fragment.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public final class VoteParticipantControls implements BelsatroParticipantControls {

    @Nullable
    public BelsatroVoteTopFragment topFragment;

    @Nullable
    public BottomVoteFragment bottomFragment;

    public VoteParticipantControls() {

    }

    /**
     * Replaces any earlier top fragment reference with a new instance each time it is called.
     */
    @Nullable
    @Override
    public Fragment attachTop() {
        topFragment = new BelsatroVoteTopFragment();
        return topFragment;
    }

    /**
     * This control set places nothing in the scroll area.
     */
    @Nullable
    @Override
    public Fragment attachScroll() {
        return null;
    }

    @Nullable
    @Override
    public Fragment attachBottom() {
        bottomFragment = new BottomVoteFragment();
        return bottomFragment;
    }

    @Override
    public void updateControls(@Nullable BelsatroContestData contest, @Nullable BelsatroParticipantData participant, int position) {
        if (topFragment != null) {
            topFragment.contestData = contest;
            topFragment.participantData = participant;
            topFragment.updateContent();
        }

        // The position is stored as `index` so the bottom fragment can number participants that
        // lack a number string.
        if (bottomFragment != null) {
            bottomFragment.index = position;
            bottomFragment.contest = contest;
            bottomFragment.participant = participant;
            bottomFragment.updateContent();
        }
    }
}

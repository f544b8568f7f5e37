/*
 * Pairs a bottom rating-summary fragment with a scrolling sub-rating editor, provides no top
 * fragment, and keeps the two in step. updateControls passes the same contest, participant and
 * position to both and refreshes the bottom fragment first. The constructor links the editor's
 * running vote total to onTotalRatingChange, which redraws the bottom fragment's sub-rating total
 * before anything is saved.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;

public final class RatingControls implements BelsatroParticipantControls {

    public final RatingBottomFragment bottomFragment = new RatingBottomFragment();
    public final BelsatroRatingScrollFragment scrollFragment = new BelsatroRatingScrollFragment();

    public RatingControls() {
        // Report user rating change to the bottom fragment
        scrollFragment.resultListener = this::onTotalRatingChange;
    }

    @Nullable
    @Override
    public final Fragment attachTop() {
        return null;
    }

    @Override
    public final Fragment attachBottom() {
        return bottomFragment;
    }

    @Override
    public final Fragment attachScroll() {
        return scrollFragment;
    }

    /**
     * Scales the total the same way the bottom fragment scales saved votes: 60 votes with 100 per
     * participant and a max rating of 5 gives 3.0, and totals above the cap show full stars.
     * Nothing changes until updateControls has given the bottom fragment a participant and a
     * contest.
     */
    public final void onTotalRatingChange(Integer totalRating) {
        if(totalRating == null) return;

        bottomFragment.d("onTotalRatingChange: %d", totalRating);
        if(bottomFragment.participant == null || bottomFragment.contestData == null) return;

        final BelsatroRatingConfig ratingData = bottomFragment.contestData.getContestConfig().getRating();
        if(ratingData == null) return;

        float votes = totalRating;
        float rating = 0.0f;
        if(votes != .0f) {
            float maxPerParticipant = ratingData.getMaxPerParticipant();
            rating = (Math.min(votes, maxPerParticipant) / maxPerParticipant) * ratingData.getMaxRating();
        }

        // Writes directly into the bottom fragment's views, so that fragment's onLayoutCreated
        // must already have run.
        bottomFragment.subAverageRatingBar.setRating(rating);
        bottomFragment.d("onTotalRatingChange: %f", rating);
        bottomFragment.subAverageText.setText(String.format("%.1f", rating));
    }

    @Override
    public final void updateControls(@NonNull BelsatroContestData contestData, @Nullable BelsatroParticipantData participant, int position) {
        bottomFragment.position = position;
        bottomFragment.contestData = contestData;
        bottomFragment.participant = participant;

        // participant may be null here; both fragments' updateContent methods stop early in that
        // case.
        bottomFragment.updateContent();

        scrollFragment.contestData = contestData;
        scrollFragment.participant = participant;

        scrollFragment.updateContent();
    }
}

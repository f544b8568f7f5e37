/*
 * Shows a participant's number, title and rating summary. When the contest has no sub-ratings it
 * also shows a single rating bar whose value is sent as a vote immediately; with sub-ratings it
 * shows the user's own sub-rating total scaled to stars instead. contestData, participant and
 * position must be set before updateContent, which also registers voteListener with the vote
 * service. onResume and onPause add and remove that listener, and each vote update replaces the
 * data and redraws. updateAverages fills in the all-voter average and decides whether it is shown,
 * using the config and, when all ratings are required, an asynchronous check.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

public class RatingBottomFragment extends BelsatroContentFragment {

    /**
     * Zero-based list position; position + 1 is used as the participant number when none is given.
     */
    public int position;
    public BelsatroContestData contestData;
    public BelsatroParticipantData participant;

    public BelsatroRatingBar ratingBar;

    public TextView numberText;
    public TextView titleText;

    public ViewGroup subAverageLayout;
    public BelsatroRatingBar subAverageRatingBar;
    public TextView subAverageText;

    public BelsatroRatingBar averageRatingBar;
    public TextView averageRatingText;
    public TextView userCount;
    public View averageRatingLayout;

    /**
     * Acts only for configs without sub-ratings and sends the star value at once as votes out of
     * the max per participant. For example, 4 of 5 stars with 100 per participant sends 80, and
     * fractions are truncated.
     */
    public final BelsatroRatingBar.OnRatingChangeListener bottomRatingListener = value -> {
        if(contestData == null) return;

        final BelsatroRatingConfig ratingData = contestData.getContestConfig().getRating();
        if(ratingData == null || ratingData.hasSubRatings()) return;

        float maxRating = ratingData.getMaxRating();
        float userRating = value;
        float percentage = (userRating / maxRating);

        int vote = (int) (ratingData.getMaxPerParticipant() * percentage);

        // Sends the single vote with no sub-rating map and no callbacks.
        BelsatroVoteService.getInstance().setRating(contestData.getKey(), participant.getKey(), vote, null, null, null);
    };

    @Override
    public final int getLayout() {
        return R.layout.belsatro_rating_bottom_fragment;
    }

    @Override
    public final void onLayoutCreated(@androidx.annotation.NonNull View rootView, @Nullable Bundle savedInstanceState) {
        ratingBar = findViewById(R.id.belsatro_rating_bottom_fragment_rating_bar);

        numberText = findViewById(R.id.belsatro_rating_bottom_fragment_number_text);
        titleText = findViewById(R.id.belsatro_rating_bottom_fragment_title_text);

        // sub rating
        subAverageLayout = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_layout);
        subAverageRatingBar = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_rating_bar);
        subAverageText = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_text);

        // rating average
        averageRatingText = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_text);
        averageRatingLayout = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_layout);
        averageRatingBar = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_bar);
        userCount = findViewById(R.id.belsatro_rating_bottom_fragment_user_count);

        // These bars only display averages, so input is turned off.
        subAverageRatingBar.setEnabled(false);
        averageRatingBar.setEnabled(false);
        averageRatingBar.setColorResource(R.color.belsatro_gold);

        ratingBar.setOnRatingChangeListener(bottomRatingListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if(contestData != null && participant != null) {
            // Stops vote updates while paused; onResume adds the listener again.
            BelsatroVoteService.getInstance().removeListener(contestData.getKey(), participant.getKey(), voteListener);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if(contestData != null && participant != null) BelsatroVoteService.getInstance().addVoteListener(contestData.getKey(), participant.getKey(), voteListener);
    }

    public final void updateAverages() {
        if(contestData == null || participant == null) return;

        // Get rating config to pull max item
        final BelsatroRatingConfig ratingData = contestData.getContestConfig().getRating();
        if(ratingData == null) return;

        // Rating + the people voting
        final VoteCountData voteCount = participant.getVoteCountData();
        long uniqueVotes = voteCount.getUniqueVoterCount();
        long totalVotes = voteCount.getTotalVoteCount();

        // Compute average
        // Because the average value divided by unique users is always the same as we use max per participant
        // we have to divide this by max per participant and then multiply by ratingData.getMaxRating()
        float average = ((float) totalVotes / Math.max(uniqueVotes, 1));
        // Math.max keeps the divisor at least 1, so zero voters gives an average of 0. For
        // example, 300 votes from 4 users average 75, which with 100 per participant and a max
        // rating of 5 becomes 3.75 and is shown as 3.8.
        float averageTo10 = (average / ratingData.getMaxPerParticipant()) * ratingData.getMaxRating();
        float averageRating = averageTo10;

        averageRatingBar.setRating(averageRating);

        String ratingAverageText = String.format("%.1f", averageRating);
        averageRatingText.setText(ratingAverageText);
        BelsatroUtil.accessibility(averageRatingText).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_advance_sub_rating_average_rating_content, ratingAverageText));

        BelsatroUtil.text(userCount).formatNumber(uniqueVotes);

        // The bar and texts are filled before this check, so they hold current values even while
        // the average row is hidden.
        if(contestData.isVotesHidden()) {
            averageRatingLayout.setVisibility(View.GONE);
            return;
        }

        // When every rating is required, the average stays hidden until the asynchronous check
        // reports that this user submitted all of them; the average is then shown and the user's
        // own bar is locked.
        if(ratingData.isAllRatingsRequired()) {
            averageRatingLayout.setVisibility(View.GONE);
            BelsatroVoteService.getInstance().isAllSubmitted(contestData, isAllSubmitted -> {
                // Show when user has all the criteria filled out
                boolean isUserActive = Boolean.TRUE.equals(isAllSubmitted);
                averageRatingLayout.setVisibility(isUserActive ? View.VISIBLE : View.GONE);
                ratingBar.setRatingEnabled(!isUserActive);
            });
        }
    }

    /**
     * Replaces both data fields with the updated objects and redraws through the inherited
     * no-argument updateContent.
     */
    public final VoteListener voteListener = (contestData, participantData, countChange) -> {
        this.contestData = contestData;
        this.participant = participantData;
        updateContent();
    };

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity screenActivity, @Nullable Bundle savedInstanceState) {
        // Nothing is drawn without a participant, a contest and a rating config.
        if(participant == null || contestData == null) return;

        // Get the rating and setup bars
        final BelsatroRatingConfig ratingData = contestData.getContestConfig().getRating();

        if(ratingData == null) return;
        // Registers for vote updates on every content update, as well as in onResume.
        if (contestData != null && participant != null) BelsatroVoteService.getInstance().addVoteListener(contestData.getKey(), participant.getKey(), voteListener);

        String number = participant != null ? participant.getNumberString() : "";
        // A missing or empty number string falls back to the one-based position, so position 2
        // shows 3.
        number = TextUtils.isEmpty(number) ? String.valueOf(position + 1) : number;

        // hide the number if participants are ordered by most voted
        boolean hideNumber = !FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contestData.getContestConfig().getParticipantOrder());
        // The number is shown unless participants are ordered by most votes.
        if(!hideNumber) {
            numberText.setVisibility(View.GONE);
            numberText.setText(null);
        } else {
            numberText.setText(number);
            numberText.setVisibility(View.VISIBLE);
        }

        numberText.setText(number);
        String title = participant.getTitle();
        if(title != null) {
            BelsatroUtil.text(titleText).html(title);
        } else {
            titleText.setText(null);
        }

        // Only show single rating if there's no subratings
        ratingBar.setVisibility(ratingData.hasSubRatings() ? View.GONE : View.VISIBLE);
        if(!ratingData.hasSubRatings()) {
            ratingBar.setupRating(contestData, participant);
        }

        // The visibility change is posted to the view's queue, so it runs after this method
        // returns.
        subAverageLayout.post(() -> {
            subAverageLayout.setVisibility(ratingData.hasSubRatings() ? View.VISIBLE : View.GONE);
        });

        if(ratingData.hasSubRatings()) {
            // Data for sub-rating
            final RealmList<BelsatroSubRating> subRatings = participant.getVoteCountData().getMyVotes().getSubRatings();
            float rating = 0.0f;

            if(subRatings != null) {
                // Sums the user's sub-rating values, skips null entries and truncates the sum. For
                // example, 20 and 30 with 100 per participant and a max rating of 5 give 2.5
                // stars; any sum above 100 shows full stars.
                float votes = 0;
                for(int i = 0; i < subRatings.size(); i++) {
                    BelsatroSubRating subRating = subRatings.get(i);
                    if(subRating == null) continue;

                    votes += subRating.getValue();
                }

                votes = (int)votes;

                // A zero total leaves the rating at 0.
                if(votes != .0f) {
                    rating = (Math.min(votes, ratingData.getMaxPerParticipant()) / ratingData.getMaxPerParticipant()) * ratingData.getMaxRating();
                }
            }

            subAverageRatingBar.setRating(rating);
            String string = String.format("%.1f", rating);
            subAverageText.setText(string);
            BelsatroUtil.accessibility(subAverageText).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_advance_sub_rating_content, string));
        }

        updateAverages();
    }
}

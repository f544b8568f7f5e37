/*
 * A contest rating bar that sets its colors when constructed and passes only changes made by the
 * user, with an accessibility announcement, to one OnRatingChangeListener. setupRating reads the
 * contest's rating config to set the star count and step, then turns the user's stored votes for a
 * participant into a rating on that scale. Enabling or disabling the view also switches it between
 * an interactive bar and an indicator.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.service.accessibility.BelsatroRatingBarAccessibility;

/**
 * Star rating bar of a rating contest. Only changes made by the user reach the rating change
 * listener, in rating units (0 to the max rating).
 */
public class BelsatroRatingBar extends AppCompatRatingBar {

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    private OnRatingChangeListener ratingChangeListener;
    private BelsatroRatingBarAccessibility accessibility;

    public BelsatroRatingBar(Context context) {
        super(context);
        init();
    }

    public BelsatroRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        accessibility = new BelsatroRatingBarAccessibility(this);
        setColorResource(R.color.belsatro_primary);
        setHollowColor(ContextCompat.getColor(getContext(), R.color.belsatro_gray));
        // setRating calls from code, as in setupRating, arrive with fromUser false and are dropped
        // here, so they neither announce nor notify.
        setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (!fromUser) return;
            accessibility.announceRatingUpdate();
            if (ratingChangeListener != null) ratingChangeListener.onRatingChange(rating);
        });
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.ratingChangeListener = listener;
    }

    /**
     * Takes the scale and the step from the contest's rating config and shows my rating of the
     * participant: my votes scaled from the per-participant limit to the rating scale.
     */
    public void setupRating(BelsatroContestData contestData, BelsatroParticipantData participant) {
        if (contestData == null || participant == null) return;
        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig == null) return;

        setMaxRating(ratingConfig.getMaxRating());
        String step = ratingConfig.getStepSize();
        // A missing or unknown step name falls back to a 0.1 step.
        if (BelsatroRatingConfig.RatingStepSize.HALF.equals(step)) setStepSize(0.5f);
        else if (BelsatroRatingConfig.RatingStepSize.QUARTER.equals(step)) setStepSize(0.25f);
        else if (BelsatroRatingConfig.RatingStepSize.ONE.equals(step)) setStepSize(1.0f);
        else setStepSize(0.1f);
        accessibility.isAdvanceRating(ratingConfig.hasSubRatings());

        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        // Without sub-ratings, the total vote count is the user's rating; with them, that total is
        // replaced by the sum of the sub-rating values, skipping null entries.
        float votes = myVotes.getTotalCount();
        if (ratingConfig.hasSubRatings() && myVotes.getSubRatings() != null) {
            votes = 0;
            for (BelsatroSubRating subRating : myVotes.getSubRatings()) {
                if (subRating != null) votes += subRating.getValue();
            }
        }
        float maxVotes = ratingConfig.getMaxPerParticipant();
        // Votes are capped at the per-participant limit and scaled to the star count. For example,
        // 6 votes with a limit of 10 and 5 stars give 6 / 10 * 5 = 3.0 stars; a limit of 0 or less
        // gives 0.
        setRating(maxVotes > 0 ? Math.min(votes, maxVotes) / maxVotes * ratingConfig.getMaxRating() : 0f);
    }

    public void setRatingEnabled(boolean enabled) {
        // An indicator bar shows the rating but takes no touch input.
        setIsIndicator(!enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the enabled state and the indicator state in step, so a disabled bar also ignores
        // touches.
        setRatingEnabled(enabled);
    }

    public void setMaxRating(int maxRating) {
        // Zero or negative values are ignored, leaving the star count as it was.
        if (maxRating > 0) setNumStars(maxRating);
    }

    public int getMaxRating() {
        return getNumStars();
    }

    public float getCurrentRating() {
        return getRating();
    }

    public void setColorResource(@ColorRes int colorRes) {
        // Filled and partly filled stars get the same color.
        setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
        setSecondaryProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    public void setHollowColor(@ColorInt int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Empty stars are drawn dark on light backgrounds and light on dark backgrounds.
     */
    public void setDarkMode(boolean darkMode) {
        setHollowColor(ContextCompat.getColor(getContext(), darkMode ? R.color.belsatro_white : R.color.belsatro_rating_hollow_color_dark));
    }
}

/*
 * Shows one editable rating-bar row per sub-rating in the contest's rating config, starts each row
 * from the participant's own saved sub-rating votes, and sends the edited votes back through the
 * vote service. contestData and participant must be set before updateContent, which rebuilds the
 * rows and the ratings map. Each row's SubRatingHolder reacts to a rating change by marking the
 * fragment changed and reporting the running vote total to resultListener. saveRatings converts
 * every row's stars into votes and submits them, either from the save button or, when the config
 * hides that button, automatically in onPause. The save button cycles through three looks: saved,
 * changed and saving.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRatingConfig;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

public class BelsatroRatingScrollFragment extends BelsatroContentFragment {

    /**
     * 0 = saved, 1 = changed, 2 = saving
     */
    @IntDef({0, 1, 2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubRatingSaveButtonState {
    }

    /**
     * Container the sub-rating rows are added to and removed from; its child order follows
     * holders.
     */
    public LinearLayout subRatingLayout;
    public View saveButton;
    public TextView saveText;
    public View saveSpinner;

    public BelsatroContestData contestData;
    public BelsatroParticipantData participant;

    /**
     * Maps each sub-rating ID to a vote count. updateContent fills it from the participant's saved
     * votes, saveRatings overwrites it from the rows, and the whole map is sent to the vote
     * service.
     */
    public final HashMap<String, Integer> ratings = new HashMap<>();
    /**
     * Rows are reused by position across content updates while their sub-rating IDs still match
     * the config; rows that no longer match, or are beyond the config's count, are dropped.
     */
    public final ArrayList<SubRatingHolder> holders = new ArrayList<>();

    /**
     * Receives the sum of all rows' votes after each rating change; stays null unless an owner
     * sets it.
     */
    public BelsatroResultListener<Integer> resultListener;
    /**
     * Set by any row's rating change and cleared as soon as saveRatings issues its request; both
     * saveRatings and saveChangedRatings do nothing while it is false.
     */
    public boolean ratingsChanged = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_rating_scroll_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        subRatingLayout = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_layout);
        d("onCreateView: %s", subRatingLayout.hashCode());

        saveButton = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_button);
        saveText = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_text);
        saveSpinner = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_spinner);

        // hide layout by default
        rootView.setVisibility(View.GONE);

        // A tap only sends something when ratingsChanged is set, because saveRatings checks it.
        saveButton.setOnClickListener(v -> saveRatings());
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Sends pending edits before the fragment leaves the screen, but only in the mode where
        // the save button is hidden.
        saveChangedRatings();
    }

    public final void saveChangedRatings() {
        d("checkAndSaveRatingChanges: %s", ratingsChanged);

        // A visible save button means the user saves explicitly, so automatic saving applies only
        // when updateContent hid the button.
        if(saveButton.getVisibility() != View.VISIBLE && contestData != null && ratingsChanged) {
            d("save rating changes");

            // only save when subratings
            final BelsatroRatingConfig ratingData = contestData.getContestConfig().getRating();
            // Rows exist only for sub-rating configs, so without any sub-ratings there is nothing
            // to save.
            if(ratingData == null || !ratingData.hasSubRatings()) return;

            saveRatings();
        }
    }

    /**
     * Sets the button's activated and enabled flags, the spinner and the label for the given
     * state; any other value leaves the views unchanged.
     */
    public final void setSaveButtonState(@SubRatingSaveButtonState int state) {
        switch (state) {
            case 0: // saved
                saveButton.setActivated(false);
                saveButton.setEnabled(false);
                saveSpinner.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_saved));
                break;
            case 1: // changed
                saveButton.setActivated(true);
                saveButton.setEnabled(true);
                saveSpinner.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_save));
                break;
            // While saving, the button is disabled and the spinner replaces the label, so a second
            // tap cannot start another request.
            case 2: // saving
                saveButton.setActivated(false);
                saveButton.setEnabled(false);
                saveSpinner.setVisibility(View.VISIBLE);
                saveText.setVisibility(View.GONE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_saving));
                break;
        }
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity screenActivity, @Nullable Bundle args) {
        // The call does nothing unless onLayoutCreated has run and both participant and
        // contestData are set.
        if(layout == null || participant == null) return;
        if(contestData == null) return;

        // get the ratings and show notable ones
        final BelsatroRatingConfig ratingData = contestData.getContestConfig().getRating();
        if(ratingData == null || !ratingData.hasSubRatings()) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        // Cleared first so that IDs from an earlier participant are not kept once the saved votes
        // are reloaded.
        this.ratings.clear();

        // isSubmitButton chooses explicit saving with the button over the automatic save in
        // onPause.
        if(ratingData.isSubmitButton()) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }

        RealmList<BelsatroSubRating> subrRatings = participant.getVoteCountData().getMyVotes().getSubRatings();
        if(subrRatings != null) {
            for(BelsatroSubRating subRating : subrRatings) {
                this.ratings.put(subRating.getSubratingId(), subRating.getValue());
            }
        }

        // check if subratings have different max votes
        Integer maxVote = null;
        // Becomes true as soon as any config's max votes differs from the first config's; every
        // row title then gets a percentage suffix computed from its max votes and the max per
        // participant.
        boolean somethingElseThanMaxVotes = false;
        int maxRating = 0;
        for(BelsatroSubRatingConfig subRating : ratingData.getSubRatingConfigs()) {
            int maxRatingVotes = subRating.getMaxVotes();

            if(maxVote == null) maxVote = maxRatingVotes;
            else if(maxVote.intValue() != maxRatingVotes) {
                somethingElseThanMaxVotes = true;
                break;
            }
        }

        d("[%s] layout[%s] subratings: %s", participant.getTitle(), subRatingLayout.hashCode(), ratingData.getSubRatingConfigs().size());
        // keep only the leading rows whose sub-rating IDs match the config in order
        int keep = 0;
        for(BelsatroSubRatingConfig subRating : ratingData.getSubRatingConfigs()) {
            if(keep >= holders.size() || !TextUtils.equals(holders.get(keep).subRatingID, subRating.getSubratingId())) break;
            keep++;
        }
        // Rows after the matching prefix are removed from the end, so holders and the container's
        // children stay in the same order. For example, old rows A, B, C against config A, X give
        // keep 1, and C and then B are removed.
        while(holders.size() > keep) {
            subRatingLayout.removeView(holders.remove(holders.size() - 1).layout);
        }
        int i = 0;
        for(BelsatroSubRatingConfig subRating : ratingData.getSubRatingConfigs()) {
            SubRatingHolder holder;
            // Indexes below keep reuse an existing row. Later indexes inflate a new row tagged
            // with that config's ID and append it, so holder i always belongs to config i.
            if(holders.size() > i) {
                holder = holders.get(i);
            } else {
                // The row is inflated against subRatingLayout for its layout params but attached
                // only through addView below.
                final View layout = LayoutInflater.from(screenActivity).inflate(R.layout.belsatro_sub_rating_row, subRatingLayout, false);
                holder = new SubRatingHolder(layout, subRating.getSubratingId());
                subRatingLayout.addView(layout);
            }

            int maxRatingVotes = subRating.getMaxVotes();
            holder.maxVotes = maxRatingVotes;

            String title = subRating.getTitle();
            // Visibility depends on the config title alone, before any percentage suffix is added.
            holder.textView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if(somethingElseThanMaxVotes) title = title + String.format(" (%d%%)",
                    BelsatroUtil.text().getPercentage(holder.maxVotes, ratingData.getMaxPerParticipant()));
            maxRating = ratingData.getMaxRating();
            holder.textView.setText(title);
            // Rows accept input only while the contest is running.
            holder.ratingBar.setRatingEnabled(contestData.isRunning());
            holder.ratingBar.setMaxRating(maxRating);

            // data
            float max = subRating.getMaxVotes();
            Integer votesForSub = ratings.get(holder.subRatingID);
            // The config string selects the step size: half gives 0.5, quarter 0.25 and one 1.0,
            // while any other value, including an empty one, keeps 0.1.
            float stepSize = 0.1f;

            switch (CTextUtils.isEmpty(ratingData.getStepSize()) ? "" : ratingData.getStepSize()) {
                case "half":
                    stepSize = 0.5f;
                    break;
                case "quarter":
                    stepSize = 0.25f;
                    break;
                case "one":
                    stepSize = 1.0f;
                    break;
                default:
                    break;
            }

            holder.ratingBar.setStepSize(stepSize);

            // Saved votes are scaled to stars, so 30 votes out of 50 max votes with a max rating
            // of 5 gives 3.0; a row without a saved vote starts at 0.
            float rating = 0.0f;
            if(votesForSub != null) {
                rating = (float) votesForSub / max * maxRating;
            }
            holder.ratingBar.setRating(rating);
            holder.ratingPercentage.setText(String.format("%.1f", rating));

            // Only newly inflated holders are appended, because reused ones are already in the
            // list.
            if(!holders.contains(holder)) {
                holders.add(holder);
            }

            i++;
        }

        setSaveButtonState(0);
    }

    /**
     * Lays the sub-rating rows out again, after the participant's bottom sheet collapsed or hid.
     */
    public final void updateSheetLayout() {
        if (layout != null) layout.requestLayout();
    }

    /**
     * Does nothing unless a row changed since the last save and both contestData and participant
     * are set.
     */
    public final void saveRatings() {
        if(ratingsChanged && contestData != null && participant != null) {
            // get the votes for each subrating and map them into subratingId -> value
            for(SubRatingHolder holder : holders) {
                this.ratings.put(holder.subRatingID, holder.getVotes());
            }

            setSaveButtonState(2);

            // The success callback sets the button back to saved; a failure is handed to
            // onContestUpdated.
            BelsatroVoteService.getInstance().setRating(contestData.getKey(), participant.getKey(), null, this.ratings, (contest, participant, count) -> {
                setSaveButtonState(0);
            }, this::onContestUpdated);
            // Cleared right after the request is issued rather than when it succeeds, so a pause
            // during saving does not send the votes a second time.
            ratingsChanged = false;
        }
    }

    /**
     * Holds the views of one sub-rating row, the ID the row was created for and its max votes, and
     * listens to the row's rating bar.
     */
    public class SubRatingHolder implements BelsatroRatingBar.OnRatingChangeListener {

        final View layout;
        final String subRatingID;

        final TextView textView;
        final BelsatroRatingBar ratingBar;
        final TextView ratingPercentage;

        /**
         * Amount of votes user can cast for the sub-rating
         */
        int maxVotes;

        public SubRatingHolder(View rowLayout, String subRatingId) {
            layout = rowLayout;
            subRatingID = subRatingId;

            textView = rowLayout.findViewById(R.id.belsatro_sub_rating_row_title);
            ratingBar = rowLayout.findViewById(R.id.belsatro_sub_rating_row_rating_bar);
            ratingPercentage = rowLayout.findViewById(R.id.belsatro_sub_rating_row_percentage);

            ratingBar.setOnRatingChangeListener(this);
        }

        public float getRating() {
            return ratingBar.getRating();
        }

        public int getVotes() {
            // Converts stars back to votes and truncates. For example, 3.5 of 5 stars with 50 max
            // votes gives 35, and 3.3 of 5 with 10 max votes gives 6.
            return (int)((getRating() / ratingBar.getMaxRating()) * maxVotes);
        }

        @Override
        public void onRatingChange(float rating) {
            // Shows the button as changed and flags the fragment, so the edit is sent by the save
            // button or by onPause.
            setSaveButtonState(1);
            BelsatroRatingScrollFragment.this.ratingsChanged = true;

            ratingPercentage.setText(String.format("%.1f", rating));

            if(resultListener == null) return;
            // Report
            int votes = 0;
            // The reported total adds up every row's truncated votes, not only the votes of the
            // row that changed.
            for(SubRatingHolder holder : holders) {
                votes += holder.getVotes();
            }

            resultListener.onResult(votes);
        }
    }
}

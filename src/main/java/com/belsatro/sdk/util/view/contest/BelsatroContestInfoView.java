/*
 * Shows a contest's voting rules and live statistics in a vertical layout inflated from one
 * resource. Every constructor runs init, which looks up the three ViewSwitchers, their spinners
 * and the count texts, so updateContent can only run after construction; it can then be called
 * again and again with fresh contest data. Each call clears and refills the free-vote and
 * premium-vote rows, reusing row views cached in fields through setupContestInfoView and
 * InfoViewHolder. It then sets the result-visibility text, fills the counts, and switches each
 * ViewSwitcher to its count text once vote data is fresh enough or votes are hidden.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class BelsatroContestInfoView extends LinearLayout {

    private ViewGroup contestHeaderInfoLayout;
    /**
     * Row views kept between updateContent calls so setupContestInfoView can reuse them instead of
     * inflating again; each stays null until its row is first needed, and infoFreeVotes serves
     * both the numeric and the unlimited free-vote row.
     */
    private View infoFreeVotes, infoFreeVotesPerParticipant;
    private View infoStarVotes, infoStarVotesPerParticipant, infoIsRemoveAllowed;
    private TextView headerImageCount, headerParticipantCount, headerVoteCount;
    private ViewSwitcher imageCountSwitcher, participantCountSwitcher, voteCountSwitcher;
    private View infoDivider;

    public BelsatroContestInfoView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroContestInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroContestInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates with this view as parent and attachToRoot true, so the findViewById calls below
     * search the inflated children directly; the fade animations make every later showNext call
     * cross-fade.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.contest_info_footer, this, true);
        contestHeaderInfoLayout = findViewById(R.id.contest_header_info_layout);
        infoDivider = findViewById(R.id.contest_header_info_divider);

        // get view switchers
        imageCountSwitcher = findViewById(R.id.contest_header_image_count_switcher);
        imageCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        imageCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        participantCountSwitcher = findViewById(R.id.contest_header_participant_count_switcher);
        participantCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        participantCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        voteCountSwitcher = findViewById(R.id.contest_header_vote_count_switcher);
        voteCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        voteCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        // get spinners
        ProgressBar progressImageCount = findViewById(R.id.contest_header_image_count_spinner);
        ProgressBar progressParticipantCount = findViewById(R.id.contest_header_participant_count_spinner);
        ProgressBar progressVoteCount = findViewById(R.id.contest_header_vote_count_spinner);

        // All three spinners get the same primary tint, so while counts are loading they match the
        // rest of the SDK styling.
        BelsatroUtil.color().setupSpinnerColorResource(progressImageCount, R.color.belsatro_primary);
        BelsatroUtil.color().setupSpinnerColorResource(progressParticipantCount, R.color.belsatro_primary);
        BelsatroUtil.color().setupSpinnerColorResource(progressVoteCount, R.color.belsatro_primary);


        // get contest statistic texts
        headerImageCount = findViewById(R.id.contest_header_image_count);
        headerParticipantCount = findViewById(R.id.contest_header_participant_count);
        headerVoteCount = findViewById(R.id.contest_header_vote_count);
    }

    /**
     * Rebuilds the rule rows from scratch and refreshes the counters; safe to call repeatedly
     * because every container is emptied before its cached rows are added back.
     */
    public void updateContent(@NonNull BelsatroContestData contest) {
        Context ctx = getContext();

        LinearLayout contestInfoFeaturesLayout = findViewById(R.id.contest_info_voting_features_layout);
        // Must run before any addView below: the cached row views are still children from the last
        // call, and Android throws IllegalStateException when a view that already has a parent is
        // added again.
        contestInfoFeaturesLayout.removeAllViews();

        int maxFreeVotesInContest = contest.getMaxFreeVotesInContest();
        // Only a positive limit produces a row; zero shows nothing here, and negative values are
        // handled by the unlimited check further down.
        if (maxFreeVotesInContest > 0) {
            // add top free votes field
            infoFreeVotes = setupContestInfoView(contestInfoFeaturesLayout, infoFreeVotes,
                    R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_primary_dark),
                    String.valueOf(maxFreeVotesInContest), BelsatroSettings.getString(R.string.belsatro_free_votes));
            contestInfoFeaturesLayout.addView(infoFreeVotes);
        }

        int maxFreeVotesPerParticipant = contest.getMaxFreeVotesPerParticipant();
        if (maxFreeVotesPerParticipant > 0) {
            // add free votes per participant field
            infoFreeVotesPerParticipant = setupContestInfoView(contestInfoFeaturesLayout, infoFreeVotesPerParticipant,
                    R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_primary_dark),
                    String.valueOf(maxFreeVotesPerParticipant), BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
            contestInfoFeaturesLayout.addView(infoFreeVotesPerParticipant);
        }

        // Both limits negative means unlimited voting, shown as one infinity row. Example: -1 and
        // -1 gives only this row; -1 and 5 gives only the per-participant row with 5, because that
        // check needs a positive value and this one needs both to be negative. The conditions
        // exclude each other, so infoFreeVotes is never added twice in one call.
        if (maxFreeVotesInContest < 0 && maxFreeVotesPerParticipant < 0) {
            infoFreeVotes = setupContestInfoView(contestInfoFeaturesLayout, infoFreeVotes,
                    R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_primary_dark),
                    BelsatroSettings.getString(R.string.belsatro_infinity_symbol), BelsatroSettings.getString(R.string.belsatro_votes));
            contestInfoFeaturesLayout.addView(infoFreeVotes);
        }

        // Vote removal gets its own row in dark red, with a yes text under the unvote title.
        boolean voteRemoveIsAllowed = contest.isRemoveVoteAllowed();
        if (voteRemoveIsAllowed) {
            infoIsRemoveAllowed = setupContestInfoView(contestInfoFeaturesLayout, infoIsRemoveAllowed,
                    R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_red_dark),
                    BelsatroSettings.getString(R.string.belsatro_yes), BelsatroSettings.getString(R.string.belsatro_unvote));
            contestInfoFeaturesLayout.addView(infoIsRemoveAllowed);
        }

        boolean starsEnabled = contest.isPaidVoteAllowed();
        // The whole premium section is hidden unless paid votes are allowed; its rows are only
        // rebuilt while it is shown, so a hidden section keeps whatever rows it last held.
        findViewById(R.id.contest_info_premium_votes).setVisibility(starsEnabled ? VISIBLE : GONE);
        if (starsEnabled) {
            LinearLayout contestInfoStarLayout = findViewById(R.id.contest_info_premium_votes_layout);
            contestInfoStarLayout.removeAllViews();

            int maxStarVotesInContest = contest.getMaxPaidVotesInContest();
            int maxStarVotesPerParticipant = contest.getMaxPaidVotesPerParticipant();
            // A positive total shows the number, a negative total shows the infinity symbol, and
            // zero adds no total row at all.
            if (maxStarVotesInContest > 0) {
                // add top star votes field
                infoStarVotes = setupContestInfoView(contestInfoStarLayout, infoStarVotes,
                        R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_gold),
                        String.valueOf(maxStarVotesInContest), BelsatroSettings.getString(R.string.belsatro_premium_votes));
                contestInfoStarLayout.addView(infoStarVotes);
            } else if (maxStarVotesInContest < 0) {
                infoStarVotes = setupContestInfoView(contestInfoStarLayout, infoStarVotes,
                        R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_gold),
                        BelsatroSettings.getString(R.string.belsatro_infinity_symbol), BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
                contestInfoStarLayout.addView(infoStarVotes);
            }
            if (maxStarVotesPerParticipant > 0) {
                // add star votes per participant field
                infoStarVotesPerParticipant = setupContestInfoView(contestInfoStarLayout, infoStarVotesPerParticipant,
                        R.drawable.belsatro_ic_star_filled, ContextCompat.getColor(ctx, R.color.belsatro_gold),
                        String.valueOf(maxStarVotesPerParticipant), BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
                contestInfoStarLayout.addView(infoStarVotesPerParticipant);
            }
        }

        TextView resultVisibilityText = findViewById(R.id.contest_info_result_visibility_text);
        // getVoteVisibility must not return null, because a switch on a null String throws
        // NullPointerException before any case is checked.
        switch (contest.getContestConfig().getVoteVisibility()) {
            case "hidden_until_end":
                resultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_visible_after_end));
                break;
            case "after_vote":
                resultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_visible_after_vote));
                break;
            case "never":
                resultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_contest_voting_results_visible_tba));
                break;
            // default sits directly above "always", so any unrecognised visibility value falls
            // through and shows the same always text.
            default:
            case "always":
                resultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_always));
                break;
        }

        ////////////////////////////////////////////////////////////////////////
        // VOTE COUNT INFO
        ////////////////////////////////////////////////////////////////////////
        VoteCountData voteCountData = contest.getVoteCountData();
        // Counts are revealed only when an internal update time exists and shouldUpdate, given a
        // two-hour window (7,200,000 ms), reports that no update is due; otherwise the switchers
        // keep showing whatever they show now.
        boolean showNext = voteCountData.getInternalUpdateTime() != null && !BelsatroUtil.time().shouldUpdate(voteCountData.getInternalUpdateTime(), TimeUnit.HOURS.toMillis(2));

        // The image-count text is filled with the contest's participant count.
        headerImageCount.setText(BelsatroUtil.text().formatNumber(contest.getParticipantCount()));
        // A ViewSwitcher holds two children and showNext toggles between them, so it is called
        // only when the text is not already current; a second call would flip back to the other
        // child.
        if (imageCountSwitcher.getCurrentView() != headerImageCount && showNext) {
            imageCountSwitcher.showNext();
        }

        // Hidden votes show placeholder texts and switch to them at once, whatever the data age,
        // and the header info block and divider are removed from the layout.
        if (contest.isVotesHidden()) {
            headerParticipantCount.setText(BelsatroSettings.getString(R.string.vote_count_hidden));
            headerVoteCount.setText(R.string.vote_count_hidden);

            if (participantCountSwitcher.getCurrentView() != headerParticipantCount) {
                participantCountSwitcher.showNext();
            }
            if (voteCountSwitcher.getCurrentView() != headerVoteCount) {
                voteCountSwitcher.showNext();
            }
            contestHeaderInfoLayout.setVisibility(GONE);
            infoDivider.setVisibility(GONE);
        } else {
            // Visible votes show the unique voter and total vote counts, but the switchers below
            // reveal them only when the data is fresh.
            headerParticipantCount.setText(BelsatroUtil.text().formatNumber(voteCountData.getUniqueVoterCount()));
            headerVoteCount.setText(BelsatroUtil.text().formatNumber(voteCountData.getTotalVoteCount()));
            contestHeaderInfoLayout.setVisibility(VISIBLE);
            infoDivider.setVisibility(VISIBLE);
        }

        // In the hidden case both switchers already show their texts, so these two checks do
        // nothing and only the visible-votes case depends on showNext.
        if (participantCountSwitcher.getCurrentView() != headerParticipantCount && showNext) {
            participantCountSwitcher.showNext();
        }
        if (voteCountSwitcher.getCurrentView() != headerVoteCount && showNext) {
            voteCountSwitcher.showNext();
        }

        // hide vote count if external rating is available
        final boolean hasExternalRating = contest.getContestConfig().getRating() != null;
        // INVISIBLE rather than GONE keeps the vote counter's space, so the other header
        // statistics stay where they are when an external rating is configured.
        voteCountSwitcher.setVisibility(hasExternalRating ? INVISIBLE : VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // VIEW HOLDER
    ////////////////////////////////////////////////////////////////////////////////////////

    public static class InfoViewHolder {
        /**
         * References into one inflated vote_feature_row, stored as the row's tag so reused rows
         * skip the lookups.
         */
        private final ImageView backgroundCircle;
        private final ImageView icon;
        private final TextView iconCount;
        private final TextView titleText;

        /**
         * Expects the view to already carry LinearLayout.LayoutParams, which setupContestInfoView
         * provides by inflating with the LinearLayout container as parent.
         */
        public InfoViewHolder(View view) {
            backgroundCircle = view.findViewById(R.id.vote_feature_bg_circle);
            icon = view.findViewById(R.id.vote_feature_icon);
            iconCount = view.findViewById(R.id.vote_feature_icon_count);
            titleText = view.findViewById(R.id.vote_feature_title);

            // set each info view width to match the width of other row elements
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Weight 1 on every row makes the rows in one container share its width equally.
            lp.weight = 1f;
            view.setLayoutParams(lp);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // HELPER
    ////////////////////////////////////////////////////////////////////////////////////////

    private View setupContestInfoView(@Nullable ViewGroup container, @Nullable View view, @DrawableRes int resourceId, @ColorInt int color, String text, String title) {

        // The first call for a slot inflates a row and tags it with its holder; later calls read
        // the holder back from the tag, so any view passed in must have come from this method.
        final InfoViewHolder holder;
        if (view == null) {
            // Without a container, the context comes from BelsatroSettings instead.
            Context context = container != null ? container.getContext() : BelsatroSettings.getContext();
            // attachToRoot is false so the row gets layout params matching the container without
            // being added; updateContent adds it itself after removeAllViews.
            view = LayoutInflater.from(context).inflate(R.layout.vote_feature_row, container, false);
            holder = new InfoViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (InfoViewHolder) view.getTag();
        }

        // Every visual property is set on each call, because a reused row still shows the icon,
        // colours and texts of its previous use.
        holder.backgroundCircle.setImageResource(R.drawable.circle_white_solid);
        ImageViewCompat.setImageTintList(holder.backgroundCircle, ColorStateList.valueOf(color));
        holder.icon.setImageResource(resourceId);
        ImageViewCompat.setImageTintList(holder.icon, ColorStateList.valueOf(Color.WHITE));
        holder.iconCount.setText(text);
        holder.iconCount.setTextColor(Color.BLACK);
        holder.titleText.setText(title);
        return view;
    }
}

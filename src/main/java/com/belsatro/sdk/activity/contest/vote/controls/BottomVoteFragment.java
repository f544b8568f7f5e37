/*
 * Shows the vote controls under a contest participant: vote and remove-vote buttons, the
 * participant's number and title, the vote count and share, and a buy-more-votes button. The owner
 * sets `contest`, `participant` and `index`, then calls `updateContent`. `updateContent` waits for
 * the asynchronous `canGiveAnyVote` answer and only then sets every view, so the views bound in
 * `onLayoutCreated` must exist first. Tapping buy-more stores a `ParticipantVoteNotifier` and
 * opens the shop. `onResume` shows that notifier's toast once the user returns, then drops it.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.purchase.ParticipantVoteNotifier;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;

public class BottomVoteFragment extends BelsatroContentFragment {

    /**
     * Shared vote service instance; the remove-vote click sends its requests through it.
     */
    public final BelsatroVoteService voteService = BelsatroVoteService.getInstance();

    public View controlLayout;
    public View countsLayout;
    public BelsatroVoteButton voteButton;
    public CardView unvoteButtonLayout;
    public ImageButton unvoteButton;
    public TextView numberText;
    public TextView titleText;
    public TextView votePercentageText;
    public View votePercentageDivider;

    public TextView voteCountText;
    public ImageView totalVoteIcon;

    public Button buyMoreButton;
    public ImageButton shareButton;

    /**
     * Participant shown by these controls; `updateContent` and both click handlers do nothing
     * while it or `contest` is null.
     */
    public BelsatroParticipantData participant;
    public BelsatroContestData contest;

    /**
     * Zero-based position of the participant in the list; used as the fallback display number
     * `index + 1`.
     */
    public int index;

    /**
     * Set only in `onBuyMoreClick` just before the shop opens. It is consumed and cleared on the
     * next `onResume`, so the vote toast appears at most once per shop visit.
     */
    public ParticipantVoteNotifier purchaseFlow;

    public BottomVoteFragment() {

    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_bottom_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        controlLayout = findViewById(R.id.belsatro_vote_bottom_fragment_control_layout);
        countsLayout = findViewById(R.id.belsatro_vote_bottom_fragment_counts_layout);
        voteButton = findViewById(R.id.belsatro_vote_bottom_fragment_vote_button);
        unvoteButtonLayout = findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button_layout);
        unvoteButton = findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button);
        numberText = findViewById(R.id.belsatro_vote_bottom_fragment_number_text);
        titleText = findViewById(R.id.belsatro_vote_bottom_fragment_title_text);
        votePercentageText = findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_text);
        votePercentageDivider = findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_divider);
        voteCountText = findViewById(R.id.belsatro_vote_bottom_fragment_vote_count);
        totalVoteIcon = findViewById(R.id.belsatro_vote_bottom_fragment_total_vote_icon);
        buyMoreButton = findViewById(R.id.belsatro_vote_bottom_fragment_buy_more_button);
        shareButton = findViewById(R.id.belsatro_vote_bottom_fragment_share_button);

        // The remove-vote tap first announces the change to accessibility services, then asks the
        // service to remove this user's vote by contest and participant key. The last two
        // arguments are passed as null.
        unvoteButton.setOnClickListener(v -> {
            if (contest != null && participant != null) {
                BelsatroUtil.accessibility(unvoteButton).announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_not_vote_content));
                this.voteService.setUnVote(
                        contest.getKey(),
                        participant.getKey(),
                        null,
                        null
                );
            }
        });

        // The per-button count is hidden because the total is shown separately in `voteCountText`.
        voteButton.setVoteCountVisible(false);

        buyMoreButton.setOnClickListener(this::onBuyMoreClick);

        voteButton.requestFocus();

        unvoteButton.requestFocus();

        BelsatroUtil.accessibility(unvoteButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_un_vote_button_content));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.purchaseFlow != null) {
            this.purchaseFlow.showVoteToast();
        }
        this.purchaseFlow = null;
    }

    public final void setupShare(BelsatroParticipantData participant) {
        // Returns quietly when called before `onLayoutCreated` has bound the views.
        if (shareButton == null) return;

        // A boolean resource switches participant sharing off for the whole app; in that case the
        // button is removed from the layout.
        if (!BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_participant_share_enabled)) {
            d("Participant share disabled");
            shareButton.setVisibility(View.GONE);
            return;
        }

        // The share data arrives through a callback. With no share the button is hidden. Otherwise
        // it gets the share's click listener and its icon, or the gray default icon when the share
        // has none.
        BelsatroUtil.share().getShare(participant, share -> {
            shareButton.setVisibility(share != null ? View.VISIBLE : View.GONE);
            if (share == null) return;

            shareButton.setOnClickListener(share.getOnBelsatroClickListener());
            if (share.getIcon() == null) {
                shareButton.setImageResource(com.belsatro.sdk.R.drawable.belsatro_ic_share_gray);
                return;
            }
        
            share.getIcon().getImageChooser().to(shareButton);
        });
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        // Nothing is drawn until both contest and participant have been set, for example by
        // `VoteParticipantControls.updateControls`.
        if (this.participant == null || this.contest == null) return;

        // Every view update below runs inside this callback; `canVote` is a nullable Boolean, and
        // null is treated as "cannot vote".
        BelsatroVoteService.canGiveAnyVote(this.contest, this.participant, canVote -> {
            BelsatroMyVotes myVotes = this.participant.getVoteCountData().getMyVotes();
            long freeVotes = myVotes.getFreeCount();
            long paidVotes = myVotes.getPaidCount();

            // Remaining paid votes the user may still buy, used below only to dim the buy button.
            // For example, a per-participant limit of 10 with 10 paid votes gives 0. A
            // contest-wide limit of 50 with 20 paid votes across the contest gives 30.
            long maxVotesPerUser;

            long maxPaidVotesPerParticipant = this.contest.getMaxPaidVotesPerParticipant();
            long maxPaidVotesInContest = this.contest.getMaxPaidVotesInContest();
            // Without a contest-wide paid vote limit, count against the per-participant limit
            if (maxPaidVotesInContest <= 0) {
                maxVotesPerUser = maxPaidVotesPerParticipant;
                maxVotesPerUser -= paidVotes;
            } else {
                maxVotesPerUser = maxPaidVotesInContest;
                maxVotesPerUser -= this.contest.getVoteCountData().getMyVotes().getPaidCount();
            }

            boolean votesHidden = this.contest.isVotesHidden();
            //Setup vote icon
            this.contest.getContestConfig().getVoteButton();
            BelsatroVoteService.setupVoteIcon(totalVoteIcon, this.participant);

            if (votesHidden) {
                totalVoteIcon.setVisibility(View.GONE);
            } else {
                totalVoteIcon.setVisibility(View.VISIBLE);
            }

            voteButton.setContestKey(contest.getKey());
            voteButton.setParticipantKey(participant.getKey());
            // INVISIBLE rather than GONE keeps the button's space, so the rest of the row does not
            // shift when voting becomes possible.
            voteButton.setVisibility(canVote != null && canVote ? View.VISIBLE : View.INVISIBLE);

            //Vote count
            long voteCount = participant.getVoteCountData().getTotalVoteCount();
            BelsatroUtil.text(voteCountText).formatNumber(voteCount);
            voteCountText.setVisibility(votesHidden ? View.GONE : View.VISIBLE);

            //Percentage
            int votePercentageValue = BelsatroUtil.text().getPercentage(voteCount, contest.getVoteCountData().getTotalVoteCount());
            votePercentageText.setText(votePercentageText.getContext().getString(R.string.belsatro_percentage_format, votePercentageValue));
            // With hidden votes the percentage and divider keep their space (INVISIBLE), while the
            // count and icon collapse (GONE).
            votePercentageText.setVisibility(votesHidden ? View.INVISIBLE : View.VISIBLE);
            votePercentageDivider.setVisibility(votesHidden ? View.INVISIBLE : View.VISIBLE);

            //Title
            String title = participant.getTitle();
            if (title != null) {
                BelsatroUtil.text(titleText).html(title);
            } else {
                titleText.setText(null);
            }

            //Count number
            String numberString = participant.getNumberString();
            // Falls back to the list position when the participant has no number string; index 0
            // shows "1".
            if (TextUtils.isEmpty(numberString)) {
                numberString = String.valueOf(index + 1);
            }

            String order = contest.getContestConfig().getParticipantOrder();
            // When votes are hidden and participants are ordered by most votes, the number is
            // hidden and cleared rather than shown.
            if (votesHidden && FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(order)) {
                numberText.setVisibility(View.GONE);
                numberText.setText(null);
            } else {
                numberText.setText(numberString);
                numberText.setVisibility(View.VISIBLE);
            }

            //unvote button
            boolean unVoteButtonVisible = contest.isRemoveVoteAllowed();
            unVoteButtonVisible = unVoteButtonVisible && freeVotes + paidVotes > 0;
            unVoteButtonVisible = unVoteButtonVisible && contest.isRunning();
            if (unVoteButtonVisible) {
                unvoteButtonLayout.setVisibility(View.VISIBLE);
                // The visible button is raised by half a margin of elevation; the hidden state
                // resets elevation to 0.
                BelsatroUtil.view(unvoteButtonLayout).changeViewElevation(BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.margin_half));
                unvoteButton.setEnabled(true);
            } else {
                unvoteButtonLayout.setVisibility(View.INVISIBLE);
                BelsatroUtil.view(unvoteButtonLayout).changeViewElevation(0);
                unvoteButton.setEnabled(false);
            }

            //Buy votes button
            if (contest.isPaidVoteAllowed()
                    && contest.isRunning()
                    && !TextUtils.isEmpty(contest.getShopKey())
            ) {
                buyMoreButton.setEnabled(true);
                // When no paid votes remain (for example 10 of 10 used) and the per-participant
                // limit is not negative, the button stays enabled but is drawn at 0.2 alpha.
                // Otherwise it is fully opaque.
                BelsatroUtil.view(buyMoreButton).setVisibility(View.VISIBLE).changeViewAlpha(maxVotesPerUser <= 0 && maxPaidVotesPerParticipant >= 0 ? 0.2F : 1F);
            } else {
                BelsatroUtil.view(buyMoreButton).setVisibility(View.INVISIBLE);
                buyMoreButton.setEnabled(false);
            }
            // For contests of type "ordering", both the control row and the counts row are removed
            // from the layout.
            if ("ordering".equals(contest.getContestType())) {
                controlLayout.setVisibility(View.GONE);
                countsLayout.setVisibility(View.GONE);
            }

            setupShare(participant);

        });
    }

    public final void onBuyMoreClick(View view) {
        // Requires a contest with a non-empty key and a participant; otherwise the tap is ignored.
        if (this.contest == null
                || this.participant == null
                || TextUtils.isEmpty(this.contest.getKey())) return;


        // Stored before the shop opens so that `onResume` can show the vote toast when the user
        // comes back.
        this.purchaseFlow = ParticipantVoteNotifier.loadByKey(this.participant.getKey());

        // Opens the contest's shop, passing the contest and participant keys so the purchase can
        // be tied to them.
        new OnBelsatroContentClick()
                .setTarget("shop")
                .setKey(contest.getShopKey())
                .setContestKey(contest.getKey())
                .setParticipantKey(participant.getKey())
                .openContent();
    }
}

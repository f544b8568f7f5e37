/*
 * Shows the current user's free and paid vote counts for one participant, a marker when either
 * count is positive, and a button when purchases for that participant are still pending.
 * updateContent does nothing until participantData and contestData have been assigned, and
 * onResume triggers a refresh. Each refresh compares the newly formatted counts with the displayed
 * text to decide how each count view animates. It then starts an asynchronous Realm query for the
 * pending button.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

/**
 * Fragment for voting information
 */
public class BelsatroVoteTopFragment extends BelsatroContentFragment {

    public ImageView myChoiceImage;
    public BelsatroVoteCountStar freeVotesView;
    public BelsatroVoteCountStar paidVotesView;

    public Button pendingVotesButton;

    public BelsatroParticipantData participantData;
    public BelsatroContestData contestData;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_top_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {

        myChoiceImage = view.findViewById(R.id.belsatro_vote_top_fragment_my_choice);
        freeVotesView = view.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_green);
        paidVotesView = view.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_gold);
        pendingVotesButton = view.findViewById(R.id.belsatro_vote_top_fragment_pending_votes_button);
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateContent();
    }

    /**
     * Counts purchase records with this participant key and the status "pending" in an async Realm
     * transaction. Only the participant key filters the query, and the contest key is used just
     * for the button's click target. A null result is treated as no pending purchases. The button
     * then opens the "pending_purchase" target for the contest.
     */
    public final void updatePendingButton(String contestKey, String participantKey) {


        BelsatroRealmHelper.<Boolean>read((realm) -> {
            return realm.where(BelsatroPurchaseData.class)
                    .equalTo("participantKey", participantKey)
                    .equalTo("status", "pending")
                    .count() > 0;
        }).onResult((result) -> {

            Boolean hasPending = (result == null) ? false : result;
            pendingVotesButton.setVisibility(hasPending ? View.VISIBLE : View.GONE);
            pendingVotesButton.setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));

        }).runTransactionAsync();

    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {

        if (participantData == null || contestData == null) {
            return;
        }

        BelsatroMyVotes participantVotes = participantData.getVoteCountData().getMyVotes();

        int freeVotes = participantVotes.getFreeCount();
        int paidVotes = participantVotes.getPaidCount();

        String freeVotesString = BelsatroUtil.text().formatNumber(freeVotes);
        String paidVotesString = BelsatroUtil.text().formatNumber(paidVotes);

        // A count counts as unchanged when its formatted text matches what the view already shows,
        // and animateVotes receives that flag.
        boolean freeVotesUnchanged = freeVotesString.equals(freeVotesView.getText());
        boolean paidVotesUnchanged = paidVotesString.equals(paidVotesView.getText());

        BelsatroVoteService.animateVotes(freeVotesView, freeVotesUnchanged);
        BelsatroVoteService.animateVotes(paidVotesView, paidVotesUnchanged);

        // A zero count hides its view; the text is still updated so the next comparison sees the
        // current value.
        freeVotesView.setVisibility(freeVotes > 0 ? View.VISIBLE : View.GONE);
        freeVotesView.setText(freeVotesString);
        paidVotesView.setVisibility(paidVotes > 0 ? View.VISIBLE : View.GONE);
        paidVotesView.setText(paidVotesString);

        // The choice marker is visible only when the user has at least one free or paid vote here.
        myChoiceImage.setVisibility(freeVotes <= 0 && paidVotes <= 0 ? View.GONE : View.VISIBLE);

        updatePendingButton(participantData.getContestKey(), participantData.getKey());

    }

}

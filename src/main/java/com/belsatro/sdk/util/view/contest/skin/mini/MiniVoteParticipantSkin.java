/*
 * Builds a compact participant card with an image, a title, two vote-count stars and a single
 * action button. createView inflates the layout and caches its child views in fields, so it must
 * run before onUpdate. onUpdate fills the image, title and stars through the base class helpers.
 * It then checks in a Realm read whether a normal vote is allowed, and when that result arrives it
 * sets the button to vote, buy more, or a disabled voted state.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.ParticipantSkinUtils;

public class MiniVoteParticipantSkin extends AbstractParticipantSkin {

    private Button voteButton;
    private ImageView participantImage;
    private TextView participantTitle;
    private BelsatroVoteCountStar freeVoteStar, paidVoteStar;


    public MiniVoteParticipantSkin(@NonNull StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(@NonNull Context context) {
        // With a null root the attach flag has no effect, so the inflated root view itself is
        // returned and nothing is attached to a parent here.
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote, null, true);
        voteButton = view.findViewById(R.id.participant_skin_mini_vote_button);
        participantImage = view.findViewById(R.id.participant_skin_mini_vote_image);
        participantTitle = view.findViewById(R.id.participant_skin_mini_vote_name);
        freeVoteStar = view.findViewById(R.id.participant_skin_mini_vote_star_green_stamp);
        paidVoteStar = view.findViewById(R.id.participant_skin_mini_vote_star_gold_stamp);
        return view;
    }

    @Override
    public void onUpdate(final @NonNull BelsatroParticipantData participantData, final @NonNull BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        // This layout has no video tag view, so null goes in the slot where the default skin
        // passes its video tag.
        updateVoteCountStars(freeVoteStar, paidVoteStar, null);
        // The vote check runs asynchronously, so until the result callback fires the button keeps
        // whatever state an earlier update gave it.
        BelsatroRealmHelper.read(realm -> {
            return ParticipantSkinUtils.canShowNormalVoteButton(realm, contestData, participantData);
        }).onResult(showVote -> {
            // The result is a boxed Boolean, and null is treated the same as false, which falls
            // through to the buy-more check.
            if(showVote != null && showVote) {
                voteButton.setEnabled(true);
                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_green)));
                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_vote));
                voteButton.setOnClickListener(v -> {
                    ParticipantSkinUtils.performVote(contestData, participantData);
                });
            } else if(ParticipantSkinUtils.canShowBuyVotesButton(contestData, participantData)) {
                voteButton.setEnabled(true);
                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_gold)));
                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_buy_more));
                voteButton.setOnClickListener(v -> {
                    ParticipantSkinUtils.performVote(contestData, participantData);
                });
            } else {
                // The listener is cleared as well as the button disabled, so a lambda left by an
                // earlier update cannot fire. The tint shows how the user voted: a paid count of 2
                // gives gold, a paid count of 0 gives green, and the text reads voted either way.
                voteButton.setOnClickListener(null);
                voteButton.setEnabled(false);
                if (participantData.getVoteCountData().getMyVotes().getPaidCount() > 0) {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_gold)));
                } else {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_green)));
                }

                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_voted));
            }
        }).runTransactionAsync();
    }


}

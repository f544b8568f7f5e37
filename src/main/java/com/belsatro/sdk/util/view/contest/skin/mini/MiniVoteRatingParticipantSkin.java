/*
 * Builds a compact participant card with an image, a title and a rating bar, with no vote button
 * or stars. createView inflates the layout and stores the three views, and it must run before
 * onUpdate. onUpdate fills those views only through the base class helpers and does not read its
 * two arguments itself.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class MiniVoteRatingParticipantSkin extends AbstractParticipantSkin {

    private BelsatroRatingBar ratingBar;
    private ImageView participantImage;
    private TextView participantTitle;

    public MiniVoteRatingParticipantSkin(@NonNull StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(@NonNull Context context) {
        // A null root makes the attach flag irrelevant, so the inflated root is returned without
        // being attached to any parent.
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote_rating, null, true);
        ratingBar = view.findViewById(R.id.participant_skin_mini_vote_rating_bar);
        participantImage = view.findViewById(R.id.participant_skin_mini_vote_rating_image);
        participantTitle = view.findViewById(R.id.participant_skin_mini_vote_rating_name);
        return view;
    }

    @Override
    public void onUpdate(@NonNull BelsatroParticipantData participantData, final @NonNull BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateRatingBar(ratingBar);
    }
}

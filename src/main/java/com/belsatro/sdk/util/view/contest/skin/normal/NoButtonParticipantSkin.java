/*
 * Builds a participant card with no vote button, where the user's vote shows as a border around
 * the image and an animated my-choice marker. createView inflates the layout and caches the views.
 * imageView and participantImage are found by the same id, so both refer to one view. Each
 * onUpdate fills image, marker and title, plays the marker pop-in once per voted state, and picks
 * one of three image backgrounds. Two boolean fields carry state between updates, so results
 * depend on the order of calls on one instance.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class NoButtonParticipantSkin extends AbstractParticipantSkin {

    /**
     * Passed to setDuration, which takes milliseconds.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Set to true once the contest shows a vote by this user; nothing in this class sets it back
     * to false.
     */
    private boolean participantAlreadyVoted = false;
    /**
     * Records whether the pop-in has already played for the current voted state, so repeated
     * updates do not replay it.
     */
    private boolean myChoiceAnimated;
    private ImageView participantImage;
    private TextView participantTitle;
    private ImageView imageView;
    private ImageView myChoiceImage;

    public NoButtonParticipantSkin(final @NonNull StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(final @NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_no_button, null, false);

        imageView = view.findViewById(R.id.participant_skin_default_image);
        myChoiceImage = view.findViewById(R.id.participant_skin_default_my_choice);
        participantImage = view.findViewById(R.id.participant_skin_default_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_title);

        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(final @NonNull BelsatroParticipantData participantData, final @NonNull BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateMyChoiceImage(myChoiceImage);
        updateParticipantTitle(participantTitle);

        BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();

        if(myVotes.hasVoted()) {
            if(!myChoiceAnimated) {
                // The marker starts invisible at 1.4 times its size and animates to full opacity
                // at normal size. The overshoot makes it briefly shrink past 1 before it settles.
                myChoiceImage.setAlpha(0f);
                myChoiceImage.setScaleX(1.4f);
                myChoiceImage.setScaleY(1.4f);
                myChoiceImage.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(ANIMATION_DURATION)
                        .setInterpolator(new OvershootInterpolator())
                        .start();
                myChoiceAnimated = true;
            }
        } else {
            // Clearing the flag when the vote is gone lets the animation play again if the
            // participant is voted for later.
            myChoiceAnimated = false;
        }

        // Once the user has voted in the contest, remember it for the unchosen border
        if (contestData.getVoteCountData().getMyVotes().hasVoted()) {
            participantAlreadyVoted = true;
        }

        // The border is chosen in three steps. A participant with at least one of my votes gets
        // the chosen border. With no votes for this participant but a vote elsewhere in the
        // contest, it gets the unchosen border; for example, a total count of 0 with the flag set
        // gives the unchosen border. Otherwise the background is transparent.
        if (myVotes.getTotalCount() >= 1) {
            imageView.setBackgroundResource(R.drawable.my_choice_border);
        } else if (participantAlreadyVoted) {
            imageView.setBackgroundResource(R.drawable.my_unchoice_border);
        } else {
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

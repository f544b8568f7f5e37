/*
 * Builds the full participant card with a running number, a my-choice marker, image, title, vote
 * button, vote count with icon, vote stars and a video tag. createView inflates the layout, caches
 * every child view and sets white as the default text colour before any update. onUpdate first
 * runs the base class update helpers. It then overrides the running number with a fallback and
 * binds a click listener for the current participant. Finally it hides the count inside the vote
 * button.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class DefaultParticipantSkin extends AbstractParticipantSkin {

    private static final String TAG = DefaultParticipantSkin.class.getSimpleName();

    private BelsatroVoteButton voteButton;
    private ImageView participantImage;
    private TextView participantTitle;
    private BelsatroVoteCountStar freeVoteCountStar, paidVoteCountStar;
    private View button, videoTag;
    private ImageView myChoiceImage;
    private TextView runningNumberText;
    private TextView voteCountText;
    private ImageView voteCountIcon;

    public DefaultParticipantSkin(final @NonNull StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(final @NonNull Context context) {
        // The view is inflated detached; the caller is left to add it to a parent.
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_default, null, false);
        button = view.findViewById(R.id.participant_skin_default_button);

        runningNumberText = view.findViewById(R.id.participant_skin_default_running_number);

        voteButton = view.findViewById(R.id.participant_skin_default_vote_button);
        participantImage = view.findViewById(R.id.participant_skin_default_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_title);
        myChoiceImage = view.findViewById(R.id.participant_skin_default_my_choice);
        voteCountText = view.findViewById(R.id.participant_skin_default_vote_count);
        voteCountIcon = view.findViewById(R.id.participant_skin_default_vote_count_icon);

        freeVoteCountStar = view.findViewById(R.id.participant_skin_default_free_vote_star);
        paidVoteCountStar = view.findViewById(R.id.participant_skin_default_gold_vote_star);
        videoTag = view.findViewById(R.id.participant_view_video_tag_card);


        // White is handed to the base class as the default text colour here, so it is already set
        // when onUpdate's helpers first run.
        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(final @NonNull BelsatroParticipantData participantData, final @NonNull BelsatroContestData contestData) {
        updateParticipantRunningNumber(runningNumberText);
        updateMyChoiceImage(myChoiceImage);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateVoteButton(voteButton);
        updateVoteCount(voteCountText);
        updateVoteCountIcon(voteCountIcon);
        // The video tag is passed to the star helper, so this skin does not set its visibility
        // itself.
        updateVoteCountStars(freeVoteCountStar, paidVoteCountStar, videoTag);

        // getRunningNumber may be null or empty, and TextUtils.isEmpty treats both as missing. For
        // example, "" from the base class with a number string of "7" shows "7". If both are
        // empty, the text keeps whatever updateParticipantRunningNumber set.
        String runningNumber = getRunningNumber();
        // Get participant running number if not set
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = participantData.getNumberString();
        }
        // Set participant running number
        if (!TextUtils.isEmpty(runningNumber)) {
            runningNumberText.setText(runningNumber);
        }
        // A new listener is made on every update and replaces the old one, so a click always opens
        // the participant from the latest data.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participantData));
        // This runs after updateVoteButton, so it overrides any count visibility that helper set.
        // The count is shown in voteCountText instead.
        voteButton.setVoteCountVisible(false);
    }
}

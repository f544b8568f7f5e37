/*
 * Builds the full-size participant card for rating contests, with a running number, image, title,
 * rating bar and video tag, and a whole-card click target. createView inflates the layout, caches
 * the views and sets white as the default text colour, so it must run before onUpdate. onUpdate
 * fills the views through the base class helpers. It then applies a fallback running number, binds
 * the click to the current participant and shows or hides the video tag.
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
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class DefaultRatingParticipantSkin extends AbstractParticipantSkin {

    private BelsatroRatingBar ratingBar;
    private ImageView participantImage;
    private TextView participantTitle;
    private View button, videoTag;
    private TextView runningNumberText;

    public DefaultRatingParticipantSkin(final @NonNull StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(final @NonNull Context context) {
        // Inflated without attaching; the caller is left to place the returned view in a parent.
        final View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_default_rating, null, false);
        button = view.findViewById(R.id.participant_skin_default_rating_button);
        videoTag = view.findViewById(R.id.participant_view_video_tag_card);

        ratingBar = view.findViewById(R.id.participant_skin_default_rating_bar);

        runningNumberText = view.findViewById(R.id.participant_skin_default_rating_running_number);
        participantImage = view.findViewById(R.id.participant_skin_default_rating_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_rating_title);

        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(final @NonNull BelsatroParticipantData participantData, final @NonNull BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateParticipantRunningNumber(runningNumberText);
        updateRatingBar(ratingBar);

        // A null or empty number from getRunningNumber falls back to the participant's own number
        // string. When both are empty, the text view is left as updateParticipantRunningNumber
        // left it.
        String runningNumber = getRunningNumber();
        // Get participant running number if not set
        if (TextUtils.isEmpty(runningNumber)) {
            runningNumber = participantData.getNumberString();
        }
        // Set participant running number
        if (!TextUtils.isEmpty(runningNumber)) {
            runningNumberText.setText(runningNumber);
        }
        // The listener is rebuilt on each update, so it always carries the latest participant
        // data.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participantData));
        // This skin has no vote-count stars, so it sets the video tag's visibility here itself
        // instead of through the star helper. An item whose video isVideo accepts gets VISIBLE,
        // and any other gets GONE.
        videoTag.setVisibility(BelsatroVideoData.isVideo(participantData.getVideo()) ? View.VISIBLE : View.GONE);
    }
}

/*
 * Renders a participant card for rating contests in result mode. createView subscribes to the
 * event service, inflates the layout and records the hosting screen's style. onUpdate fills the
 * views, builds the numbered title and, when all ratings are required, shows the average only once
 * the vote service reports that everything is submitted. It then ends any running highlight and
 * restyles, with participant style overriding contest style and contest style overriding screen
 * style. Event code 56 starts a background flash for unvoted participants, and that flash reads
 * the same backgroundColor field that stylize sets.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

/**
 * Result skin for rating contests. It listens on BelsatroEventService from createView until
 * onDestroy so it can flash unvoted participants.
 */
public class ResultRatingParticipantSkin extends AbstractParticipantSkin {

    private View rootView;
    private View clickView;
    private BelsatroRatingBar ratingBar;
    private ImageView videoIcon;
    private ImageView participantImage;
    private TextView participantTitle;
    private TextView myRatingText;
    private TextView averageRatingText;

    /**
     * This persists across updates: stylize overwrites it only when some style supplies a colour,
     * so without any background colour the previous value, or white at first, stays.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Non-null from the time a highlight starts until the next onUpdate ends and clears it.
     */
    private ValueAnimator colorAnimation;

    // Style of the hosting screen, used for stylizing the participant in a result context.
    // Screens can have a different style than the contest.
    private BelsatroStyle screenStyle;

    @Override
    public View createView(Context context) {
        // Paired with removeCallback in onDestroy; each createView call adds one registration.
        BelsatroEventService.getInstance().addCallback(eventCallback);

        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_result_rating, null, false);
        clickView = rootView.findViewById(R.id.participant_skin_result_rating_click_view);

        ratingBar = rootView.findViewById(R.id.participant_skin_result_rating_bar);
        participantTitle = rootView.findViewById(R.id.participant_skin_result_rating_title);
        myRatingText = rootView.findViewById(R.id.participant_skin_result_rating_text);
        averageRatingText = rootView.findViewById(R.id.participant_skin_result_rating_average_rating_text);

        // The hollow colour is set once from the dark resource; stylize later only switches the
        // bar's dark mode.
        ratingBar.setHollowColor(BelsatroSettings.getColor(R.color.belsatro_rating_hollow_color_dark));

        videoIcon = rootView.findViewById(R.id.participant_skin_result_rating_play_button);
        participantImage = rootView.findViewById(R.id.participant_skin_result_rating_image);

        // A screen style can only be found when the skin is hosted in BelsatroScreenActivity.
        // Otherwise screenStyle stays null and stylize skips it.
        if(context instanceof BelsatroScreenActivity) {
            BelsatroScreenData screenData = ((BelsatroScreenActivity) context).getScreenData();
            if(screenData != null) {
                this.screenStyle = screenData.getStyle();
            }
        }

        return rootView;
    }

    public ResultRatingParticipantSkin(StyleUtilEngine styleUtil) {
        super(styleUtil);
    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        updateVideoIconVisibility(videoIcon);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateRatingBar(ratingBar);
        updateMyRatingText(myRatingText);
        updateAverageRatingText(averageRatingText);
        String runningNumber = getRunningNumber();

        if (TextUtils.isEmpty(runningNumber)){
            runningNumber = participant.getNumberString();
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (!CTextUtils.isEmpty(runningNumber) && !CTextUtils.isWhitespaceString(runningNumber)){
            SpannableString spannableString = new SpannableString(runningNumber+":");
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(spannableString);
            stringBuilder.append(" ");
        }

        stringBuilder.append(participant.getTitle());
        // This overwrites the text from updateParticipantTitle with the numbered title built
        // above.
        participantTitle.setText(stringBuilder);

        clickView.setOnClickListener(new OnBelsatroContentClick().setData(participant).setShowResults(true));

        // When there is no rating config, or not all ratings are required, the average text keeps
        // whatever visibility updateAverageRatingText gave it.
        BelsatroRatingConfig ratingConfig = contest.getContestConfig().getRating();
        // If the contest requires all ratings to be submitted.
        if(ratingConfig != null && ratingConfig.isAllRatingsRequired()) {
            // The average is hidden before the asynchronous check so it cannot show until the
            // service answers.
            averageRatingText.setVisibility(View.GONE);
            BelsatroVoteService.getInstance().isAllSubmitted(contest, b -> {
                // Null or false both count as not submitted; when submitted, the average is shown
                // and further rating is disabled, and otherwise it is hidden and rating stays
                // enabled.
                boolean hasVoted = Boolean.TRUE.equals(b);
                averageRatingText.setVisibility(hasVoted ? View.VISIBLE : View.GONE);
                ratingBar.setRatingEnabled(!hasVoted);
            });
        }

        // end() jumps the animator to its final value, which is the old background, and that value
        // is then replaced by the stylize call below. Nulling the field lets a later highlight
        // build a fresh animator.
        if(colorAnimation != null) {
            colorAnimation.end();
            colorAnimation = null;
        }

        stylize(contest.getStyle(), participant.getStyle());
    }

    /**
     * Applies screen, then contest, then participant style, and each non-empty colour overwrites
     * the one before it. For example, if the screen background is set, the contest one is empty
     * and the participant one is set, the participant background wins. Text colours go through
     * ContestColors.parseColor and backgrounds through hexToColor.
     */
    private void stylize(BelsatroStyle contestStyle, BelsatroStyle participantStyle){
        Integer textColor = null;
        if (screenStyle != null) {
            String txtString = screenStyle.getTextColor();
            if(!CTextUtils.isEmpty(txtString)) {
                textColor = ContestColors.parseColor(txtString);
            }
            String bgString = screenStyle.getBgColor();
            if(!CTextUtils.isEmpty(bgString)) {
                backgroundColor = BelsatroUtil.color().hexToColor(bgString);
            }
        }

        if(contestStyle != null) {
            String bgString = contestStyle.getBgColor();
            String txtString = contestStyle.getTextColor();

            if(!CTextUtils.isEmpty(txtString)) {
                textColor = ContestColors.parseColor(txtString);
            }

            if(!CTextUtils.isEmpty(bgString)) {
                backgroundColor = BelsatroUtil.color().hexToColor(bgString);
            }
        }

        if(participantStyle != null) {
            String bgString = participantStyle.getBgColor();
            String txtString = participantStyle.getTextColor();
            if(!CTextUtils.isEmpty(txtString)) {
                textColor = ContestColors.parseColor(txtString);
            }
            if(!CTextUtils.isEmpty(bgString)) {
                backgroundColor = BelsatroUtil.color().hexToColor(bgString);
            }
        }

        // When no style gives a text colour, it becomes the contrast colour of the final
        // background, so text stays readable on whatever background was picked.
        if(textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        rootView.setBackgroundColor(backgroundColor);
        averageRatingText.setTextColor(textColor);
        participantTitle.setTextColor(textColor);
        myRatingText.setTextColor(textColor);
        // Dark mode on the bar follows the background, matching the contrast choice made for the
        // text.
        ratingBar.setDarkMode(BelsatroUtil.color().isDarkColor(backgroundColor));
    }

    /**
     * When the participant has no vote of their own, the background fades from its styled colour to
     * light red and back over 400 * 6 = 2400 ms. The animation is stored in colorAnimation so the next
     * onUpdate can end it.
     */
    private void highlightIfUnVoted() {
        // Nothing happens when the inherited participant is null or already has its own vote.
        if(participant != null) {
            if(!participant.getVoteCountData().getMyVotes().isVoted()) {
                int[] colors = new int[] {
                        backgroundColor,
                        BelsatroSettings.getColor(R.color.belsatro_red_light),
                        backgroundColor
                };

                // ArgbEvaluator blends each colour channel, so the fade passes through mixed
                // shades. With three values and the accelerate-decelerate curve, light red is
                // reached halfway, at 1200 ms.
                colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                        colors[0], colors[1], colors[2]);
                colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                colorAnimation.setDuration(400 * 6);
                colorAnimation.addUpdateListener(animator -> {
                    int color = (int) animator.getAnimatedValue();
                    // This check lets a frame arriving before the view exists do nothing.
                    if(rootView != null) {
                        rootView.setBackgroundColor(color);
                    }
                });
                colorAnimation.start();
            }
        }
    }

    /**
     * These lifecycle overrides only delegate; unregistering from the event service happens in
     * onDestroy below.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        super.onStop(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Unregistering first means no event can start a new highlight once destruction begins.
        BelsatroEventService.getInstance().removeCallback(eventCallback);
        super.onDestroy(owner);
    }

    /**
     * Only message code 56 triggers the highlight. Returning false follows the Handler.Callback
     * contract that the message was not handled here.
     */
    private final Handler.Callback eventCallback = msg -> {
        switch (msg.what) {
            case 56:
                highlightIfUnVoted();
                break;
        }
        return false;
    };
}

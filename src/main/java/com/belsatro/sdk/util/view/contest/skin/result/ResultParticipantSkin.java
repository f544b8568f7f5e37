/*
 * Builds and refreshes a result-mode card for one contest participant. createView inflates the
 * layout and caches its child views, and onUpdate then runs them through the inherited update
 * helpers. onUpdate also writes a title prefixed by the running number, wires the card click to
 * open the participant's content with results shown, and finally applies colours from the style
 * engine. createView must run before onUpdate, because onUpdate uses the cached views directly.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.BelsatroProgressBar;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class ResultParticipantSkin extends AbstractParticipantSkin {

    private View rootView;
    private View button;
    private BelsatroVoteButton voteButton;
    private ImageView voteCountIcon;
    private BelsatroProgressBar voteProgressBar;
    private View videoPlayIcon;
    private ImageView myChoiceLabel;
    private ImageView participantImage;
    private TextView participantTitle;
    private TextView voteCountText;

    @Override
    public View createView(Context context) {
        // With a null parent and attachToRoot false, the layout root comes back detached, and the
        // caller adds it to a container.
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_result, null, false);

        button = rootView.findViewById(R.id.participant_skin_result_button);
        voteButton = rootView.findViewById(R.id.participant_skin_result_vote_button);
        // The vote button is shown without its own count; the count is written into voteCountText
        // by updateVoteCount instead.
        voteButton.setVoteCountVisible(false);
        voteCountIcon = rootView.findViewById(R.id.participant_skin_result_vote_count_icon);
        // The not-voted colour is set to the gray resource once for each created view, not on
        // every update.
        setNotVotedColor(BelsatroSettings.getColor(R.color.belsatro_gray));
        voteProgressBar = rootView.findViewById(R.id.participant_skin_result_progress);
        videoPlayIcon = rootView.findViewById(R.id.participant_skin_result_play_button);
        myChoiceLabel = rootView.findViewById(R.id.participant_skin_result_my_choice_label);
        participantImage = rootView.findViewById(R.id.participant_skin_result_image);
        participantTitle = rootView.findViewById(R.id.participant_skin_result_title);
        voteCountText = rootView.findViewById(R.id.participant_skin_result_vote_count);

        return rootView;
    }

    public ResultParticipantSkin(StyleUtilEngine styleUtil) {
        super(styleUtil);
    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest) {
        updateVoteCountIcon(voteCountIcon);
        updateVoteProgressBar(voteProgressBar);
        updateVideoIconVisibility(videoPlayIcon);
        updateMyChoiceImage(myChoiceLabel);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateVoteCount(voteCountText);
        updateVoteButton(voteButton);
        // The skin's running number is preferred; TextUtils.isEmpty treats both null and "" as
        // missing, so the participant's own number string is used in either case.
        String runningNumber = getRunningNumber();

        if (TextUtils.isEmpty(runningNumber)){
            runningNumber = participant.getNumberString();
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        // The prefix is skipped when the number is empty or only whitespace. For example, "7"
        // becomes a bold "7:" at 1.5 times size, then a plain space and the title, giving "7:
        // Title".
        if (!CTextUtils.isEmpty(runningNumber) && !CTextUtils.isWhitespaceString(runningNumber)){
            SpannableString spannableString = new SpannableString(runningNumber+":");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the size and bold spans from spreading onto the space
            // and title appended after them.
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(spannableString);
            stringBuilder.append(" ");
        }

        stringBuilder.append(participant.getTitle());
        // This replaces whatever text updateParticipantTitle set above, so the composed text is
        // what shows.
        participantTitle.setText(stringBuilder);

        // A new listener is made on each update so a click always carries the participant from the
        // latest onUpdate.
        button.setOnClickListener(new OnBelsatroContentClick().setData(participant).setShowResults(true));

        // Styling runs last, so its colours win over anything the update helpers set.
        stylize();
    }

    /**
     * Takes the background and text colours from styleUtil and picks the white or black
     * transparent button drawable by background darkness, so the button stays visible on either.
     * It returns early if createView has not yet run.
     */
    private void stylize(){
        if (rootView == null)
            return;

        int backgroundColor = styleUtil.getBackgroundColor();
        int textColor = styleUtil.getTextColor();

        rootView.setBackgroundColor(backgroundColor);
        voteCountText.setTextColor(textColor);

        if(BelsatroUtil.color().isDarkColor(backgroundColor)) {
            button.setBackgroundResource((R.drawable.transparent_button_white));
        } else {
            button.setBackgroundResource((R.drawable.transparent_button_black));
        }
    }

    /**
     * The lifecycle overrides only delegate to the base class; this skin registers nothing of its
     * own that needs releasing.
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
        super.onDestroy(owner);

    }
}

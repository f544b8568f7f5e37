/*
 * Shows an announcement with a countdown for either a survey or a contest, which callers place in
 * the public data fields before content is updated. updateContent prefers survey over contest. It
 * fills the title, the description and, for contests, up to three participant images, and it
 * stores the start and end dates. It then reports "running", "upcoming" or "ended" to
 * resultListener. For surveys the state comes from comparing the current time with the stored
 * dates in dispatchState; for contests it comes from the contest's own state. When the countdown
 * finishes, dispatchState runs again and recomputes the state from the stored dates.
 */
package com.belsatro.sdk.activity.content.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.time.CountDownTimeView;

import java.util.Date;
import java.util.List;

public class BelsatroAnnouncedFragment extends BelsatroContentFragment {
    // ui
    public ImageView centerImage;
    public ImageView leftImage;
    public ImageView rightImage;
    public TextView titleText;
    public TextView descriptionText;
    public CountDownTimeView countDownView;
    public TextView closedText;
    public RelativeLayout imagesLayout;
    // data
    public BelsatroSurveyData survey;
    public BelsatroContestData contest;
    public List<BelsatroParticipantData> participants;
    public Date startDate;
    public Date endDate;
    public BelsatroResultListener resultListener;


    @Override
    public final int getLayout() {
        return R.layout.belsatro_announced_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        this.centerImage = findViewById(R.id.announced_layout_center_image);
        this.leftImage = findViewById(R.id.announced_layout_left_image);
        this.rightImage = findViewById(R.id.announced_layout_right_image);
        this.titleText = findViewById(R.id.announced_layout_title);
        this.descriptionText = findViewById(R.id.announced_layout_description);
        this.imagesLayout = findViewById(R.id.announced_layout_images);
        this.countDownView = findViewById(R.id.announced_layout_time_view);
        this.closedText = findViewById(R.id.announced_layout_closed);
        // Re-evaluates the state when the countdown to startDate reaches zero, so an upcoming item
        // can be reported as running without reopening the screen.
        countDownView.setOnCountDownFinishedListener(countDown -> dispatchState());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Content is rebuilt on every resume, so returning after the start or end time shows the
        // current state.
        updateContent();
    }

    /**
     * Needs startDate and endDate set, because Date.after and Date.before throw
     * NullPointerException on a null argument. For a start of 10:00 and an end of 12:00: at 09:00
     * the timer starts and the state is "upcoming"; at 11:00 it is "running"; at 13:00 the
     * countdown is hidden, the closed label is shown and the state is "ended". A time exactly
     * equal to either date matches no branch, so the listener receives null.
     */
    public final void dispatchState() {
        Date now = BelsatroUtil.time().getDateNow();
        String state = null;
        if (now.after(startDate) && now.before(endDate)) {
            state = "running";
        } else if (now.before(startDate)) {
            countDownView.startTimer();
            state = "upcoming";
        } else if (now.after(endDate)) {
            countDownView.setVisibility(View.GONE);
            closedText.setVisibility(View.VISIBLE);
            state = "ended";
        }

        // The listener is optional; without it the state is computed only for its effect on the
        // views.
        if (resultListener != null) {
            resultListener.onResult(state);
        }
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle bundle) {
        // No download is involved, because all data comes from fields set beforehand, so the
        // content phase starts immediately.
        activity.startContentPhase();
        if (survey != null) {
            this.imagesLayout.setVisibility(View.GONE);
            this.startDate = survey.getStart();
            this.endDate = survey.getEnd();
            this.titleText.setText(survey.getTitle());
            this.titleText.setVisibility(View.VISIBLE);
            // An absent or empty survey text hides the description instead of leaving a blank
            // line.
            if (survey.getText() == null || CTextUtils.isEmpty(survey.getText())) {
                this.descriptionText.setVisibility(View.GONE);
            } else {
                this.descriptionText.setText(survey.getText());
            }
            // A survey without a start date gets no countdown target and no state dispatch, so the
            // listener is not called.
            if (startDate != null) {
                countDownView.setCountDownToDate(startDate);
                dispatchState();
            }
        } else if (contest != null) {
            if (participants != null) {
                // The count is capped at the three holders. With five participants, the first
                // three fill center, left and right; with one, only the center image is set.
                int imageCount = Math.min(3, participants.size());
                ImageView[] holders = new ImageView[]{
                        centerImage, leftImage, rightImage
                };
                for (int i = 0; i < imageCount; i++) {
                    participants.get(i).getImageChooser().to(holders[i]);
                }
            }
            this.titleText.setText(contest.getTitle());
            if (contest.getText() == null || CTextUtils.isEmpty(contest.getText())) {
                this.descriptionText.setVisibility(View.GONE);
            } else {
                this.descriptionText.setVisibility(View.VISIBLE);
                this.descriptionText.setText(contest.getText());
            }

            // The contest config is dereferenced directly, so a contest here is expected to carry
            // one.
            this.startDate = contest.getContestConfig().getStart();
            this.endDate = contest.getContestConfig().getEnd();

            // The countdown always targets the start date, whatever the contest's state.
            countDownView.setCountDownToDate(startDate);

            String state = null;
            // Only RUNNING, ANNOUNCED and SETUP are mapped. Any other state leaves the countdown
            // untouched and reports null to the listener.
            switch (BelsatroContestData.ContestState.getContestState(contest)) {

                case RUNNING:
                    countDownView.setVisibility(View.GONE);
                    state = "running";
                    break;
                case ANNOUNCED:
                case SETUP:
                    countDownView.startTimer();
                    state = "upcoming";
                    break;
            }
            if (resultListener != null) {
                resultListener.onResult(state);
            }
        }
    }
}

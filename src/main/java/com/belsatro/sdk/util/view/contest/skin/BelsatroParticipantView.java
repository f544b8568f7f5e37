package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.NoButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultRatingParticipantSkin;

import java.util.List;

/**
 * Card hosting one participant skin. The skin is picked by its key ("default", "result",
 * "no_button", "mini_vote", "poll_text", "reaction_style"), in its rating variant for rating
 * contests, and made again only when the key or the variant changes.
 */
public class BelsatroParticipantView extends CardView {

    private final StyleUtilEngine styleUtil = new StyleUtilEngine();
    private final FrameLayout skinContainer;
    private final ProgressBar loadingSpinner;
    private AbstractParticipantSkin skin;
    private String skinId;
    private boolean loadingSpinnerEnabled = true;
    private float aspectRatio = 0f;
    private int votedPadding = 0;
    private int participantIndex = 0;
    private String runningNumber;
    private ContestDataLoader contestDataLoader;
    private ContestDataLoader.OnDataListener onContestData;

    public BelsatroParticipantView(Context context) {
        this(context, null);
    }

    public BelsatroParticipantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        skinContainer = new FrameLayout(context);
        addView(skinContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingSpinner = new ProgressBar(context);
        addView(loadingSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingSpinner.setVisibility(GONE);
    }

    /**
     * Binds the given data at once, then loads the contest with this participant (the stored
     * copies first, then the server's when they are out of date, vote counts included) and binds
     * what comes back. The spinner shows until there is data.
     */
    public void update(BelsatroContestData contestData, BelsatroParticipantData participantData, String skinKey) {
        updateNoLoad(contestData, participantData, skinKey);
        // The loader of an earlier bind no longer binds anything here, also when this bind has no
        // data.
        if (contestDataLoader != null) contestDataLoader.removeOnDataListener(onContestData);
        if (contestData == null || participantData == null) return;

        final String participantKey = participantData.getKey();
        onContestData = (contest, participants) -> {
            // Skipped when the view was bound to another participant meanwhile.
            if (contest == null || skin == null || skin.getParticipant() == null
                    || !participantKey.equals(skin.getParticipant().getKey())) return;
            BelsatroParticipantData participant = find(participants, participantKey);
            if (participant != null) updateNoLoad(contest, participant, skinKey);
        };
        contestDataLoader = ContestDataLoader.init(getContext(), contestData.getKey())
                .setSingleParticipantKey(participantKey)
                .addOnDataListener(onContestData);
        contestDataLoader.load();
    }

    private static BelsatroParticipantData find(List<BelsatroParticipantData> participants, String participantKey) {
        for (BelsatroParticipantData participant : participants) {
            if (participant != null && participantKey.equals(participant.getKey())) return participant;
        }
        return null;
    }

    /**
     * Binds the given data without reading anything.
     */
    public void updateNoLoad(BelsatroContestData contestData, BelsatroParticipantData participantData, String skinKey) {
        if (contestData == null || participantData == null) {
            loadingSpinner.setVisibility(loadingSpinnerEnabled ? VISIBLE : GONE);
            skinContainer.setVisibility(INVISIBLE);
            return;
        }
        loadingSpinner.setVisibility(GONE);
        skinContainer.setVisibility(VISIBLE);

        boolean rating = contestData.getContestConfig().getRating() != null;
        String id = (skinKey != null ? skinKey : "default") + (rating ? "_rating" : "");
        if (skin == null || !id.equals(skinId)) {
            skinContainer.removeAllViews();
            skin = createSkin(skinKey, rating);
            skinId = id;
            skin.setParticipantParentView(this);
            skin.setIndex(participantIndex);
            skin.setRunningNumber(runningNumber);
            skin.attach(skinContainer);
        }
        skin.update(participantData, contestData);

        int padding = participantData.getVoteCountData().getMyVotes().hasVoted() ? votedPadding : 0;
        setContentPadding(padding, padding, padding, padding);
    }

    private AbstractParticipantSkin createSkin(String skinKey, boolean rating) {
        if ("result".equals(skinKey) || "poll_text".equals(skinKey)) {
            return rating ? new ResultRatingParticipantSkin(styleUtil) : new ResultParticipantSkin(styleUtil);
        } else if ("no_button".equals(skinKey)) {
            return new NoButtonParticipantSkin(styleUtil);
        } else if ("mini_vote".equals(skinKey) || "reaction_style".equals(skinKey)) {
            return rating ? new MiniVoteRatingParticipantSkin(styleUtil) : new MiniVoteParticipantSkin(styleUtil);
        }
        return rating ? new DefaultRatingParticipantSkin(styleUtil) : new DefaultParticipantSkin(styleUtil);
    }

    public void addParentStyle(int priority, BelsatroStyle style) {
        styleUtil.addParentStyle(priority, style);
    }

    public void setLoadingSpinnerEnabled(boolean enabled) {
        this.loadingSpinnerEnabled = enabled;
        if (!enabled) loadingSpinner.setVisibility(GONE);
    }

    /**
     * Width divided by height; 0 or less lets the content decide the height.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setRunningNumber(String runningNumber) {
        this.runningNumber = runningNumber;
        if (skin != null) skin.setRunningNumber(runningNumber);
    }

    public void setParticipantIndex(int index) {
        this.participantIndex = index;
        if (skin != null) skin.setIndex(index);
    }

    /**
     * Padding around the skin while the user has voted for the participant, so the card colour
     * shows as a frame.
     */
    public void setVotedPadding(int votedPadding) {
        this.votedPadding = votedPadding;
    }

    public AbstractParticipantSkin getSkin() {
        return skin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

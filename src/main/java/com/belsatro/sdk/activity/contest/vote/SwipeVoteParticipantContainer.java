/*
 * Shows one contest participant as a swipeable card: the front card follows the finger, tints a
 * border and shows an icon by drag direction, and on release flies off and runs the choice, nope
 * or star-vote listener. Releasing the card back near where it started counts as a click instead.
 * loadParticipant fetches the participant asynchronously and both success and error feed into
 * updateView. updateView binds the data and attaches touch and click handling only when frontRole
 * is set, so setFrontRole must come before the next updateView call to take effect. The fly-off
 * animations all run on the card's single shared ViewPropertyAnimator.
 */
package com.belsatro.sdk.activity.contest.vote;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import java.util.concurrent.TimeUnit;

public class SwipeVoteParticipantContainer extends FrameLayout {

    private static final String TAG = "SwipeVoteParticipantContainer";

    /**
     * Only the front card reacts to drags: handleTouch returns false for other cards, and
     * updateView uses this flag to attach or remove the touch and click handlers.
     */
    public boolean frontRole;

    /**
     * Raw screen coordinates captured at ACTION_DOWN; each move sets translation to the raw delta
     * from here, so the card follows the finger even while it is itself translated.
     */
    public float downX;
    public float downY;

    /**
     * Each listener is installed as the end action of its fly-off animator, so it runs only after
     * the card has left the screen.
     */
    public Runnable choiceListener;
    public Runnable nopeListener;
    public Runnable starVoteListener;

    /**
     * Enables the upward drag zone; both ACTION_MOVE and ACTION_UP test it before the left and
     * right zones.
     */
    public boolean starVoteEnabled;

    public View borderColorView;
    public ImageView nopeIcon;
    public ImageView myChoiceIcon;
    public RelativeLayout guidePanel;

    public BelsatroModifiableImageView participantImage;
    public TextView participantName;
    public TextView participantNumber;
    public TextView participantInfo;
    public TextView voteCounter;
    public TextView infoButton;
    public ImageButton greenVoteStar;
    public BelsatroVoteCountStar greenVoteCount;
    public BelsatroVoteCountStar goldVoteCount;

    /**
     * When null, updateView hides the whole card and binds nothing.
     */
    public BelsatroParticipantData participantData;

    /**
     * List position; updateView shows position + 1 when the participant has no number string.
     */
    public int position;
    /**
     * Toggled by animationListener around animations on this card's ViewPropertyAnimator.
     */
    public boolean animating;

    /**
     * Children are inflated here, so every view field is set before any other method can run.
     */
    public SwipeVoteParticipantContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Loads the fade_out resource on each call and returns it unstarted; getReturnAnimator passes
     * its own duration so the fades end together with the return movement.
     */
    public final Animator createFadeOutAnimator(Object target, long duration) {
        long start = System.currentTimeMillis();
        Animator result = AnimatorInflater.loadAnimator(getContext(), R.animator.fade_out);
        QLog.d(TAG, "Time it took to load fade out animator from resources: " + (System.currentTimeMillis() - start));

        result.setTarget(target);
        result.setDuration(duration);

        return result;
    }

    /**
     * The fade is skipped when the panel is already GONE; the 200 ms fade leaves alpha at 0 and
     * then removes the panel from layout.
     */
    public final void hideGuidePanel() {
        if (guidePanel.getVisibility() != View.GONE) {
            guidePanel.animate()
                      .alpha(0f)
                      .setDuration(200)
                      .withEndAction(() -> guidePanel.setVisibility(View.GONE));
        }
    }

    /**
     * Empty keys clear the data and hide the card at once; contestKey is only checked for
     * emptiness. Otherwise the participant is loaded with a one-hour update interval, and any
     * later data or error replaces participantData and rebinds.
     */
    public final void loadParticipant(String contestKey, String participantKey, int position) {
        this.position = position;

        if (CTextUtils.isEmpty(contestKey) || CTextUtils.isEmpty(participantKey)) {
            participantData = null;
            updateView();
            return;
        }

        BelsatroSDK.getSingleParticipant(participantKey)
                .setUpdateInterval(TimeUnit.HOURS.toMillis(1L))
                .onData(belsatroParticipantData -> {
                    participantData = belsatroParticipantData;
                    updateView();
                })
                .onError((errorCode, exception) -> {
                    participantData = null;
                    updateView();
                })
                .load();
    }

    /**
     * Zones are measured on the card's centre in parent coordinates, i.e. half size plus
     * translation. With width 400 and height 600: left = 100, right = 300, top = 150. A release
     * with translationX 120 puts the centre at 320 > 300 and votes; translationY below -150 enters
     * the star zone.
     */
    public final boolean handleTouch(View v, MotionEvent event) {
        // This is requested before the role check, so the parent cannot take over the gesture even
        // on a back card.
        v.getParent().requestDisallowInterceptTouchEvent(true);

        if (!frontRole) {
            return false;
        }

        // Pivot at the centre so the drag rotation turns the card around its middle.
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);

        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;

        final float left = getWidth() / 4f;
        final float top = getHeight() / 4f;

        final float right = left * 3;

        final float equator = getWidth() / 2f;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                QLog.d(TAG, "Action down " + frontRole);
                hideGuidePanel();

                downX = event.getRawX();
                downY = event.getRawY();
                // Returning true on DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                QLog.d(TAG, "Action move " + frontRole);
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;

                setTranslationX(dx);
                setTranslationY(dy);

                float currentCenterX = getTranslationX() + centerX;
                float currentCenterY = getTranslationY() + centerY;

                final float maxTranslationX = getWidth() / 2f;
                final float maxTranslationY = getHeight() / 2f;
                final float maxTranslation = 15f;

                // Ratios are translation over half the size. For example, width 400 and dx 100
                // give ratio 0.5, so icon and border alpha are 0.5 and the rotation is 7.5
                // degrees.
                float currentOffsetRatio = getTranslationX() / maxTranslationX;
                float currentVerticalOffsetRatio = getTranslationY() / maxTranslationY;

                // Rotation follows the horizontal drag, limited to 15 degrees towards the drag side
                float currentRotation = currentOffsetRatio * maxTranslation;

                // The star zone is checked first, so an upward drag overrides left or right
                // feedback. The vertical ratio is negated because upward translation is negative:
                // height 600 and dy -200 give a border alpha of about 0.67.
                if (starVoteEnabled && currentCenterY < top) {
                    myChoiceIcon.setAlpha(0f);
                    nopeIcon.setAlpha(0f);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_star_vote);
                    borderColorView.setAlpha(-currentVerticalOffsetRatio);

                    if (currentCenterX > equator) {
                        // The rotation sign already follows the drag side, so the clamp only caps
                        // the magnitude at 15 degrees once the drag passes half the width.
                        currentRotation = currentRotation > maxTranslation ? maxTranslation : Math.max(currentRotation, 0);
                    }
                    else {
                        currentRotation = currentRotation < -maxTranslation ? -maxTranslation : Math.min(currentRotation, 0);
                    }
                }
                else if (currentCenterX > equator) {
                    myChoiceIcon.setAlpha(currentOffsetRatio);
                    nopeIcon.setAlpha(0f);
                    borderColorView.setAlpha(currentOffsetRatio);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_my_choice);

                    currentRotation = currentRotation > maxTranslation ? maxTranslation : Math.max(currentRotation, 0);
                }
                else if (currentCenterX < equator) {
                    nopeIcon.setAlpha(-currentOffsetRatio);
                    myChoiceIcon.setAlpha(0f);
                    borderColorView.setAlpha(-currentOffsetRatio);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_nope);
                    currentRotation = currentRotation < -maxTranslation ? -maxTranslation : Math.min(currentRotation, 0);
                }

                setRotation(currentRotation);
                return true;
            // Cancel stops every running animation on the card and its feedback views, then snaps
            // everything back without animating.
            case MotionEvent.ACTION_CANCEL:
                QLog.d(TAG, "Action cancel " + frontRole);
                animate().cancel();
                borderColorView.animate().cancel();
                myChoiceIcon.animate().cancel();
                nopeIcon.animate().cancel();

                setTranslationX(0);
                setTranslationY(0);
                setRotation(0);

                borderColorView.setAlpha(0f);
                myChoiceIcon.setAlpha(0f);
                nopeIcon.setAlpha(0f);
                return true;
            // The order of checks decides ties: star zone first when enabled, then right, then
            // left. Only a release between left and right and below top reaches the click or
            // return branch.
            case MotionEvent.ACTION_UP:
                QLog.d(TAG, "Action up " + frontRole);
                Animator animator = null;

                float currentXPosition = getTranslationX() + (getWidth() / 2f);
                float currentYPosition = getTranslationY() + (getHeight() / 2f);

                if (starVoteEnabled && currentYPosition < top) {
                    getStarVoteAnimator().start();
                }
                else if (currentXPosition > right) {
                    getVoteAnimator().start();
                }
                else if (currentXPosition < left) {
                    getNopeAnimator().start();
                }
                else {
                    // The card counts as clicked if its centre is less than 10 px from its rest
                    // position on both axes.
                    final float deltaThreshold = 10;

                    // A release close to the starting point counts as a click
                    if (Math.abs(currentXPosition - getWidth() / 2f) < deltaThreshold && Math.abs(currentYPosition - getHeight() / 2f) < deltaThreshold) {
                        setTranslationX(0);
                        setTranslationY(0);
                        setRotation(0);

                        borderColorView.setAlpha(0f);
                        myChoiceIcon.setAlpha(0f);
                        nopeIcon.setAlpha(0f);

                        // The card stays disabled after the click until onWindowFocusChanged
                        // re-enables it when the window regains focus. callOnClick's result
                        // becomes the touch result.
                        setEnabled(false);
                        return callOnClick();
                    }
                    else {
                        // This animator is null without a context, hence the null check before
                        // start.
                        animator = getReturnAnimator();
                    }
                }

                if (animator != null) {
                    animator.start();
                }
                return true;
        }

        return true;
    }

    /**
     * Returns the card to its rest pose using the swipe_return resource at 200 ms. When it starts,
     * the border and both icons fade out over the same duration. The caller must start it.
     */
    public Animator getReturnAnimator() {

        if (getContext() == null) {
            return null;
        }

        long start = System.currentTimeMillis();
        Animator result = AnimatorInflater.loadAnimator(getContext(), R.animator.swipe_return).setDuration(200);
        QLog.d(TAG, "Time it took to load swipe animator from resources: " + (System.currentTimeMillis() - start));

        result.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                createFadeOutAnimator(borderColorView, animation.getDuration()).start();
                createFadeOutAnimator(myChoiceIcon, animation.getDuration()).start();
                createFadeOutAnimator(nopeIcon, animation.getDuration()).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        result.setTarget(this);

        return result;
    }

    /**
     * Keeps animating true while the card's ViewPropertyAnimator is running. It is attached once
     * in initViews and covers the fly-off animators too, since they are built on the same
     * animate() instance.
     */
    public final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            animating = true;
        }
    };

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this card and the
     * findViewById lookups below resolve them.
     */
    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.swipe_vote_participant_container, this, true);

        guidePanel = findViewById(R.id.swipe_vote_fragment_swipe_guide_panel);
        borderColorView = findViewById(R.id.swipe_vote_fragment_border_color_view);
        participantImage = findViewById(R.id.swipe_vote_fragment_participant_image);
        participantName = findViewById(R.id.swipe_vote_fragment_participant_name);
        participantNumber = findViewById(R.id.swipe_vote_fragment_participant_number);
        participantInfo = findViewById(R.id.swipe_vote_fragment_participant_info);
        voteCounter = findViewById(R.id.swipe_vote_fragment_vote_counter);
        greenVoteStar = findViewById(R.id.swipe_vote_fragment_info_green_vote_star);
        infoButton = findViewById(R.id.swipe_vote_fragment_info_button);
        myChoiceIcon = findViewById(R.id.swipe_vote_fragment_my_choice_icon);
        nopeIcon = findViewById(R.id.swipe_vote_fragment_nope_icon);

        greenVoteCount = findViewById(R.id.my_participant_vote_counts_layout_green);
        goldVoteCount = findViewById(R.id.my_participant_vote_counts_layout_gold);

        participantImage.setOutlineProvider(participantImage.getOutlineProvider());
        // Clips the participant image to its outline and applies the square image modifier.
        participantImage.setClipToOutline(true);
        participantImage.setImageModifiers(BelsatroModifiableImageView.SQUARE_MODIFIER);

        animate().setListener(animationListener);

        // participantData is still null here, so this call hides the card until loadParticipant
        // delivers data.
        updateView();
    }

    /**
     * Flies the card off to the bottom left. With a 400x600 card it ends at translationX -700 and
     * translationY 900 after 300 ms. withStartAction(null) is set first, and the real start action
     * is added only after result is assigned, because the lambda reads result.getDuration().
     */
    public ViewPropertyAnimator getNopeAnimator() {
        ViewPropertyAnimator result = animate().translationX(-getWidth() - getHeight() / 2f)
                                   .translationY(getHeight() + getHeight() / 2f)
                                   .rotation(-15)
                                   .setDuration(300)
                                   .withStartAction(null)
                                   .withEndAction(nopeListener);

        // On start, the nope colour is applied and the border and nope icon fade in over the
        // fly-off duration; the choice icon is hidden at once.
        result.withStartAction(() -> {
            borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_nope);
            myChoiceIcon.setAlpha(0f);
            borderColorView.animate().alpha(1f).setDuration(result.getDuration()).start();
            nopeIcon.animate().alpha(1f).setDuration(result.getDuration()).start();
        });
        return result;
    }

    /**
     * Sends the card straight up by 1.25 heights with no rotation over 600 ms, e.g. -750 for
     * height 600. Only the border fades in; both icons are hidden. The caller starts it and
     * starVoteListener runs at the end.
     */
    public ViewPropertyAnimator getStarVoteAnimator() {
        ViewPropertyAnimator result = animate().translationX(0)
                                   .translationY(-getHeight() - getHeight() / 4f)
                                   .rotation(0)
                                   .setDuration(600)
                                   .withStartAction(null)
                                   .withEndAction(starVoteListener);

        result.withStartAction(() -> {
            borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_star_vote);
            nopeIcon.setAlpha(0f);
            myChoiceIcon.setAlpha(0f);
            borderColorView.animate().alpha(1f).setDuration(result.getDuration()).start();
        });
        return result;
    }

    /**
     * Mirrors getNopeAnimator toward the top right, with rotation 15 and the choice colour and
     * icon. For a 400x600 card it ends at translationX 700 and translationY -900.
     */
    public ViewPropertyAnimator getVoteAnimator() {
        ViewPropertyAnimator result = animate().translationX(getWidth() + (getHeight() / 2f))
                                   .translationY(-getHeight() - getHeight() / 2f)
                                   .rotation(15)
                                   .setDuration(300)
                                   .withStartAction(null)
                                   .withEndAction(choiceListener);

        result.withStartAction(() -> {
            borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_my_choice);
            nopeIcon.setAlpha(0f);
            borderColorView.animate().alpha(1f).setDuration(result.getDuration()).start();
            myChoiceIcon.animate().alpha(1f).setDuration(result.getDuration()).start();
        });

        return result;
    }

    /**
     * For the front card, animations are cancelled and the pose is reset before binding, so a card
     * reused after a fly-off does not stay off-screen or tinted.
     */
    public final void updateView() {
        if (frontRole) {
            animate().cancel();
            borderColorView.animate().cancel();
            myChoiceIcon.animate().cancel();
            nopeIcon.animate().cancel();

            setTranslationX(0);
            setTranslationY(0);
            setRotation(0);

            borderColorView.setAlpha(0f);
            myChoiceIcon.setAlpha(0f);
            nopeIcon.setAlpha(0f);
        }

        if (participantData == null) {
            setVisibility(GONE);
            return;
        }
        else {
            setVisibility(VISIBLE);
        }

        participantData.getImageChooser()
                .setAnimations(null, null)
                .setCrossFade(false)
                .to(participantImage);

        // The user's free and paid vote counts fill the green and gold badges.
        BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
        int greenVotes = myVotes.getFreeCount();
        int goldVotes = myVotes.getPaidCount();

        String greenVoteString = BelsatroUtil.text().formatNumber(greenVotes);
        String goldVoteString = BelsatroUtil.text().formatNumber(goldVotes);

        // animateVotes receives whether the formatted count equals the text still shown, so it
        // must run before setText replaces that text.
        BelsatroVoteService.animateVotes(greenVoteCount, greenVoteString.equals(greenVoteCount.getText()));
        BelsatroVoteService.animateVotes(goldVoteCount, goldVoteString.equals(goldVoteCount.getText()));

        // A badge is hidden when its count is zero.
        greenVoteCount.setVisibility(greenVotes > 0 ? VISIBLE : GONE);
        greenVoteCount.setText(greenVoteString);

        goldVoteCount.setVisibility(goldVotes > 0 ? VISIBLE : GONE);
        goldVoteCount.setText(goldVoteString);

        setFocusable(frontRole);
        setClickable(frontRole);

        // The front card gets the drag handler, a click handler carrying this participant, and the
        // guide panel again. Back cards lose all handlers, so touches on them are not handled by
        // this card.
        if (frontRole) {
            setFocusable(true);
            setClickable(true);

            setOnTouchListener(touchListener);
            setOnClickListener(new OnBelsatroContentClick().setData(participantData));

            guidePanel.setVisibility(View.VISIBLE);
        }
        else {
            setOnTouchListener(null);
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);

            guidePanel.setVisibility(View.GONE);
        }

        participantName.setText(participantData.getTitle());

        String participantNumberString = participantData.getNumberString();

        // Falls back to the 1-based position; for example, position 0 shows "1".
        if (CTextUtils.isEmpty(participantNumberString)) {
            participantNumberString = String.valueOf(position + 1);
        }

        participantNumber.setText(participantNumberString);
        participantInfo.setText(participantData.getTitle());
        voteCounter.setText(String.valueOf(participantData.getVoteCountData().getTotalVoteCount()));

        BelsatroVoteService.setupVoteIcon(greenVoteStar, participantData);

        // A filled star shows that the user has already voted for this participant.
        if (participantData.getVoteCountData().hasVoted()) {
            greenVoteStar.setBackgroundResource(R.drawable.belsatro_ic_star_filled);
        }
        else {
            greenVoteStar.setBackgroundResource(R.drawable.belsatro_ic_star_hollow);
        }

        TooltipCompat.setTooltipText(infoButton, participantData.getTitle());
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            // Re-enables the card that was disabled when a click was dispatched from handleTouch.
            setEnabled(true);
        }
    }

    /**
     * Keeps one listener instance, which updateView attaches to the front card and detaches from
     * back cards.
     */
    public final OnTouchListener touchListener = this::handleTouch;

    /**
     * Only stores the flag; it takes effect at the next updateView and the next touch event.
     */
    public void setFrontRole(boolean front) {
        frontRole = front;
    }

    public void setOnChoiceListener(Runnable listener) {
        choiceListener = listener;
    }

    public void setOnNopeListener(Runnable listener) {
        nopeListener = listener;
    }

    public void setStarVoteEnabled(boolean starVoteEnabled) {
        this.starVoteEnabled = starVoteEnabled;
    }

    public void setOnStarVoteListener(Runnable starVoteListener) {
        this.starVoteListener = starVoteListener;
    }
}

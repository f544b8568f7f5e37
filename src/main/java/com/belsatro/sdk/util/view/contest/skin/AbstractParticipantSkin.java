/*
 * Binds one contest participant to a view that subclasses build in createView, and keeps it in
 * step with vote changes. attach adds the root view to the parent, registers the skin as a
 * lifecycle observer of the parent's context, and subscribes to vote events. The vote listener is
 * dropped on pause and added again on resume. update(participant, contest) stores both models,
 * applies contest and participant styles to the shared StyleUtilEngine, rebuilds accessibility
 * text and calls onUpdate, where subclasses call the updateX helpers for each child view. A vote
 * event for the bound participant key re-runs that full update with the event's data.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.accessibility.BelsatroContestAccessibility;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ImageUtilEngine;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.engine.TextUtilEngine;
import com.belsatro.sdk.util.view.BelsatroProgressBar;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Skin used in participant grid, to show one participant of a given contest.
 */
public abstract class AbstractParticipantSkin implements DefaultLifecycleObserver {

    private static final String TAG = "AbstractParticipantSkin";

    /**
     * Filters contest-wide vote events down to this skin. Events without a participant, events
     * arriving before any participant is bound, and events for a different participant key are
     * ignored. A match rebinds with the event's data, and that rebind registers this listener
     * again through update().
     */
    private final VoteListener voteListener = (contestData, participant, voteIndex) -> {
        if (participant == null || this.participant == null || !this.participant.getKey().equals(participant.getKey())) return;

        update(participant, contestData);
    };

    protected BelsatroContestData contestData;
    public BelsatroParticipantData participant;
    protected int index;
    protected BelsatroParticipantView parentView;
    protected final StyleUtilEngine styleUtil;

    /**
     * Used when the style defines no image crop. When it resolves to CENTER_CROP and no modifier
     * is set, updateParticipantImage also falls back to the square modifier.
     */
    private ImageView.ScaleType defaultScaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Zero means no default modifier. Only then can the square fallback in updateParticipantImage
     * apply.
     */
    private int defaultImageModifier = 0;
    /**
     * Applied by updateParticipantTitle when the title is empty or null.
     */
    private int emptyTextVisibility = View.VISIBLE;
    /**
     * When not null, it is prefixed to the title in the accessibility text.
     */
    private String runningNumber;
    /**
     * Cleared and refilled only by updatePercentageText. setAccessibility passes this same list
     * on, and inside update() it runs before onUpdate.
     */
    private final List<String> additionalAccessibilityContent = new ArrayList<>();
    /**
     * Set by attach and targeted by setAccessibility, so it stays null until attach has run.
     */
    private View rootView;
    /**
     * Colour passed to the vote icon setup in updateVoteCountIcon.
     */
    private int notVotedColor = Color.WHITE;
    /**
     * When null, text colours come from the style alone. Otherwise this value is the fallback
     * handed to getTextColor.
     */
    private Integer defaultTextColor = null;

    public AbstractParticipantSkin(StyleUtilEngine styleUtilEngine) {
        this.styleUtil = styleUtilEngine;
    }

    /**
     * Steps run in this order: the style engine gets the context before createView, so the view
     * can already use styles. The vote listener is registered last. Being final, subclasses supply
     * views only through createView.
     */
    public final void attach(ViewGroup viewGroup) {
        styleUtil.setContext(viewGroup.getContext());
        rootView = createView(viewGroup.getContext());
        BelsatroUtil.lifecycle().startContextLifecycleObserving(viewGroup.getContext(), this);
        viewGroup.addView(rootView);
        addVoteListener();
    }

    public void addVoteListener() {
        // Does nothing until contest data is set. A skin attached before its first update
        // therefore subscribes during that update instead.
        if (contestData == null) return;

        // Removing before adding keeps a single registration, even though attach, onResume and
        // every update all call this method.
        BelsatroVoteService.getInstance().removeContestListener(contestData.getKey(), voteListener);
        BelsatroVoteService.getInstance().addContestListener(contestData.getKey(), voteListener);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Subscribes again when the host resumes, undoing the removal done in onPause.
        addVoteListener();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Stops receiving vote events while the host is paused. Without contest data there is no
        // key and nothing to remove.
        if (contestData == null) return;

        BelsatroVoteService.getInstance().removeContestListener(contestData.getKey(), voteListener);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * Method for updating the participant grid skin with new data
     *
     * @param participantData BelsatroParticipantData to update skin from
     * @param contestData BelsatroContestData to update skin from
     */
    @CallSuper
    public final void update(@NonNull BelsatroParticipantData participantData, @NonNull BelsatroContestData contestData) {
        this.contestData = contestData;
        this.participant = participantData;
        checkStyles();
        setAccessibility();
        update();
    }

    /**
     * Check and apply contest/participant styles to the style util
     */
    private void checkStyles() {
        // The contest style goes into parent slot 0, and the participant style is set as the
        // element's own style. Either is skipped while its model is null.
        if (contestData != null)
            styleUtil.addParentStyle(0, contestData.getStyle());

        if (participant != null)
            styleUtil.setStyle(participant.getStyle());
    }

    /**
     * Method for updating the element with participant specific information.
     * Use following methods as reference for narrowing updates using parameters contestData & participant.
     *
     * e.g. updateParticipantImage(), updateParticipantTitle(), updateVoteCount() etc.
     */
    public abstract void onUpdate(BelsatroParticipantData participant, BelsatroContestData contestData);

    public void setDefaultScaleType(ImageView.ScaleType defaultScaleType) {
        this.defaultScaleType = defaultScaleType;
    }

    public void setDefaultImageModifier(int defaultImageModifier) {
        this.defaultImageModifier = defaultImageModifier;
    }

    /**
     * What the visibility of a TextView becomes when the text is empty or null
     * {@link View#GONE}, {@link View#VISIBLE} {@link View#INVISIBLE}
     */
    public void setEmptyTextVisibility(int emptyTextVisibility) {
        this.emptyTextVisibility = emptyTextVisibility;
    }

    public void setNotVotedColor(int notVotedColor) {
        this.notVotedColor = notVotedColor;
    }

    public boolean isSameData(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        // Compares only contest key and internal update time; the participant argument is not
        // compared. Example: the same contest key with an unchanged update time returns true for
        // any participant, while a newer update time returns false.
        return contestData != null && this.contestData != null && CTextUtils.isSame(contestData.getKey(), this.contestData.getKey()) && contestData.getInternalUpdateTime().equals(this.contestData.getInternalUpdateTime());
    }

    /**
     * Set the participant view that hosts this skin
     */
    public void setParticipantParentView(BelsatroParticipantView parentView) {
        this.parentView = parentView;
    }

    /**
     * Set position/index of participant
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Set the running number of participant
     */
    public void setRunningNumber(String runningNumber) {
        this.runningNumber = runningNumber;
    }

    /**
     * Get contest data used for this skin
     */
    public BelsatroContestData getContestData() {
        return contestData;
    }

    /**
     * Get participant data used for this skin
     */
    public BelsatroParticipantData getParticipant() {
        return participant;
    }

    /**
     * Get running number for this participant
     */
    public String getRunningNumber() {
        return runningNumber;
    }

    /**
     * Default text color for the participant skin,
     * if custom text color is not defined in participant data.
     */
    public void setDefaultTextColor(Integer defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    private boolean isMissingData() {
        // True while either model is unset. Until then update() skips both the listener and the
        // subclass bind.
        return contestData == null || participant == null;
    }

    /**
     * Registers the vote listener and updates the element with participant specific information.
     */
    private void update() {
        if (isMissingData()) return;

        // Registering here means a skin attached before its data arrived still receives vote
        // events once bound.
        addVoteListener();
        onUpdate(participant, contestData);
    }

    /**
     * Load the participant image and apply style crop, modifier and icon tint
     */
    public void updateParticipantImage(ImageView imageView) {
        if (participant == null) return;
        // Tint is applied only when the image data reports alpha. Opaque images, or a missing
        // image, get the tint cleared.
        boolean hasAlpha = false;
        BelsatroImageData imageData = participant.getImage();
        if (imageData != null)
            hasAlpha = imageData.hasAlpha();

        participant.getImageChooser().to(imageView);
        // The view's tag records which image key it now shows.
        imageView.setTag(participant.getImageKey());

        ImageView.ScaleType scaleType = styleUtil.getImageCrop(defaultScaleType);
        imageView.setScaleType(scaleType);

        String modifier = styleUtil.getModifier();
        // Square fallback: the default modifier is 0, the style modifier is empty and the crop is
        // CENTER_CROP. Example: a crop of FIT_CENTER leaves the modifier empty, so the else branch
        // below applies the default of 0.
        if (defaultImageModifier == 0 && CTextUtils.isEmpty(modifier) && ImageView.ScaleType.CENTER_CROP.equals(scaleType)) {
            modifier = "square_modifier";
        }

        // Only BelsatroImageView instances get modifiers; any other ImageView keeps its plain
        // shape.
        if (imageView instanceof BelsatroImageView) {
            BelsatroModifiableImageView belsatroImageView = (BelsatroImageView) imageView;

            if ("circle_modifier".equals(modifier)) {
                belsatroImageView.setImageModifiers(BelsatroModifiableImageView.CIRCLE_MODIFIER);
            } else if ("square_modifier".equals(modifier)) {
                belsatroImageView.setImageModifiers(BelsatroModifiableImageView.SQUARE_MODIFIER);
            } else {
                belsatroImageView.setImageModifiers(defaultImageModifier);
            }
        }

        Integer iconTint = styleUtil.getIconTint();
        ImageUtilEngine imageUtilEngine = BelsatroUtil.image(imageView);
        // Passing null on opaque images also removes a tint left on the view by a previous bind.
        if (hasAlpha) {
            imageUtilEngine.changeIconTint(iconTint);
        } else {
            imageUtilEngine.changeIconTint(null);
        }
    }

    /**
     * Shows this image when the user has voted in a contest without ratings.
     */
    public void updateMyChoiceImage(ImageView imageView) {
        if (contestData == null || participant == null) return;

        // Shown only for contests without ratings, once the user has voted. INVISIBLE rather than
        // GONE keeps the view's layout space.
        imageView.setVisibility(contestData.getContestConfig().getRating() == null &&
                participant.getVoteCountData().hasVoted() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Update running number, order number of this participant
     */
    public void updateParticipantRunningNumber(TextView textView) {
        if (contestData == null || participant == null) return;

        String orderNumber = participant.getNumberString();
        // With a default colour set, that colour is the fallback given to the style lookup;
        // otherwise the style's own colour is used.
        int orderNumberColor = defaultTextColor != null ? styleUtil.getTextColor(defaultTextColor) : styleUtil.getTextColor();

        boolean votesHidden = contestData.isVotesHidden();
        // The number is hidden only when votes are hidden and participants are ordered by most
        // votes. Example: hidden votes with any other order still show the number.
        boolean showByMostVotes = FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(this.contestData.getContestConfig().getParticipantOrder());
        textView.setVisibility(votesHidden && showByMostVotes ? View.GONE : View.VISIBLE);
        textView.setText(orderNumber);
        textView.setTextColor(orderNumberColor);
    }

    /**
     * Update text elements with participant title, e.g. participant name
     */
    public void updateParticipantTitle(TextView textView) {
        if (participant == null) return;

        String participantTitle = participant.getTitle();
        // An empty or null title takes emptyTextVisibility, which is VISIBLE unless a caller
        // changed it.
        BelsatroUtil.text(textView).html(participantTitle)
                .setVisibility(CTextUtils.isEmpty(participantTitle) ? emptyTextVisibility : View.VISIBLE);

        // A size of 0 means the style defines none, and the view then keeps its own text size.
        int textSize = styleUtil.getTextSize(0);
        int textColor = defaultTextColor != null ? styleUtil.getTextColor(defaultTextColor) : styleUtil.getTextColor();
        // The font falls back to the app's normal font key from settings.
        String typefaceKey = styleUtil.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

        TextUtilEngine textUtilEngine = BelsatroUtil.text(textView)
                .textColor(textColor)
                .setFont(typefaceKey);

        if (textSize > 0) {
            textUtilEngine.setTextSizeSp(textSize);
        }
    }

    /**
     * Update text elements with current votes the participant has, e.g. 204310 votes
     */
    public void updateVoteCount(TextView textView) {
        // Hidden votes make the view INVISIBLE so it keeps its space. The overload lets callers
        // pass GONE instead.
        updateVoteCount(textView, View.INVISIBLE);
    }

    public void updateVoteCount(TextView textView, int invisibleState) {
        if (contestData == null || participant == null) return;

        textView.setVisibility(!contestData.isVotesHidden() ? View.VISIBLE : invisibleState);

        BelsatroUtil.text(textView).formatNumber(participant.getVoteCountData().getTotalVoteCount());

        int textSize = styleUtil.getTextSize(0);
        int textColor = defaultTextColor != null ? styleUtil.getTextColor(defaultTextColor) : styleUtil.getTextColor();
        // Uses a null font fallback, unlike the title, which falls back to the app's normal font.
        String typefaceKey = styleUtil.getFontKey(null);

        TextUtilEngine textUtilEngine = BelsatroUtil.text(textView)
                .setTextColor(textColor)
                .setFont(typefaceKey);

        if (textSize > 0) {
            textUtilEngine.setTextSizeSp(textSize);
        }
    }

    /**
     * Show the participant's votes relative to the top voted participant of the contest.
     */
    public void updateVoteProgressBar(BelsatroProgressBar progressBar) {
        if (contestData == null || participant == null) return;

        boolean rating = contestData.getContestConfig().getRating() != null;
        boolean votesHidden = contestData.isVotesHidden();
        // Rating contests and hidden votes both remove the bar entirely.
        boolean stateGone = rating || votesHidden;

        if (!stateGone) {
            // Fetch the highest vote count among the contest's participants
            getTopVoteCount(participant, contestData, (topVoteCount) -> {
                // When no top count comes back, the contest's total vote count is used as the max.
                topVoteCount = topVoteCount != null ? topVoteCount : contestData.getVoteCountData().getTotalVoteCount();
                int diff = topVoteCount.intValue();
                updateProgress(progressBar, diff);
            });
        }

        progressBar.setVisibility(stateGone ? View.GONE : View.VISIBLE);
    }

    private void updateProgress(BelsatroProgressBar progressBar, int max) {
        // Max and target are both scaled by 100, giving the animation finer steps. Example: top
        // count 50 and this participant 20 give max 5000 and target 2000, so the bar ends 40%
        // full.
        progressBar.setMax(max * 100);

        int progress = progressBar.getProgress();
        int moveTo = participant != null ? (int) participant.getVoteCountData().getTotalVoteCount() * 100 : 0;
        QLog.d(TAG, "from[%s] to[%s]", progress, moveTo);
        // Animates from the current progress to the target over 300 ms. A negative current value
        // is replaced directly instead of animated.
        if (progress >= 0) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress, moveTo);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(300);
            animation.start();
        } else {
            progressBar.setProgress(moveTo);
        }
    }

    public void updateAverageRatingText(TextView textView) {
        if (contestData == null || participant == null) return;

        if (contestData.isVotesHidden()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig != null) {
            VoteCountData voteCountData = participant.getVoteCountData();
            long numberOfUniqueVoters = voteCountData.getUniqueVoterCount();
            float average = 0.0f;
            if (numberOfUniqueVoters > 0) {
                // Average votes per unique voter, scaled from the per-participant vote maximum
                // onto the rating scale. Example: 30 votes from 3 voters, max 10 per participant
                // and max rating 5 give 30/3 = 10, 10/10 = 1, times 5 = 5.0. With no voters the
                // text shows 0.0.
                average = (voteCountData.getTotalVoteCount() / (float) numberOfUniqueVoters) / (float) ratingConfig.getMaxPerParticipant() * (float) ratingConfig.getMaxRating();
            }

            // String.format uses the default locale, so the decimal separator may be a comma.
            textView.setText(String.format("%.1f", average));
        }
    }

    public void updateMyRatingText(TextView textView) {
        if (contestData == null || participant == null) return;

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig != null) {
            BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
            int maxPerContest = ratingConfig.getMaxPerParticipant();
            // The user's own votes mapped onto the rating scale. Example: 4 votes, max 10 per
            // participant and max rating 5 give 0.4 × 5 = 2.0.
            float s = ((float) myVotes.getTotalCount() / maxPerContest) * ratingConfig.getMaxRating();
            textView.setText(String.format("%.1f", s));
        }
    }

    public void updateVoteComponent(View view) {
        if (contestData == null || participant == null) return;

        // Setup runs inside this callback, but the enabled state comes from isRunning alone. Each
        // click asks again: a true answer sets a vote, and otherwise the user's vote is removed
        // when removal is allowed.
        BelsatroVoteService.canGiveAnyVote(contestData, participant, (result) -> {
            boolean canVote = contestData.isRunning();
            // Computed once at setup, so a later config change takes effect only on the next bind.
            boolean voteRemoval = contestData.getContestConfig().isVoteRemovalAllowed() && canVote;

            view.setEnabled(canVote);
            view.setOnClickListener(v -> {
                if (!canVote) return;

                BelsatroVoteService.canGiveAnyVote(contestData, participant, (canGive) -> {
                    if (Boolean.TRUE.equals(canGive)) {
                        BelsatroVoteService.getInstance().setVote(contestData.getKey(), participant.getKey(), null, null, true);
                    } else {
                        if (voteRemoval) {
                            BelsatroVoteService.getInstance().setUnVote(contestData.getKey(), participant.getKey(), null, null);
                        }
                    }
                });
            });
        });
    }

    public void updateVoteButton(BelsatroVoteButton voteComponent) {
        voteComponent.updateContent(contestData, participant);
        // The click reads the fields at click time, so it votes for whichever participant is bound
        // then, not at setup.
        voteComponent.setOnClickListener((v) -> ParticipantSkinUtils.performVote(this.contestData, this.participant));
    }

    public void updateVideoIconVisibility(View playButton) {
        // Shown only when a participant is bound and has a video.
        boolean hasVideo = participant != null && participant.getVideo() != null;
        playButton.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
    }

    public void updatePercentageText(TextView textView) {
        if (contestData == null || participant == null) return;

        boolean votesHidden = contestData.isVotesHidden();
        // Hidden votes leave the view INVISIBLE with a single space, keeping its place in the
        // layout. Each bind clears the extra accessibility content; a visible bind then adds the
        // percentage.
        textView.setVisibility(!votesHidden ? View.VISIBLE : View.INVISIBLE);
        additionalAccessibilityContent.clear();
        String percentageText;
        if (!votesHidden) {
            // The participant's share of the contest's total votes, computed by the text engine
            // and shown as, for example, 25%.
            int percentage = BelsatroUtil.text().getPercentage(participant.getVoteCountData().getTotalVoteCount(), contestData.getVoteCountData().getTotalVoteCount());
            percentageText = String.format("%d%%", percentage);
            additionalAccessibilityContent.add(percentageText);
        } else {
            percentageText = " ";
        }

        textView.setText(percentageText);
    }

    public void updateRatingBar(BelsatroRatingBar ratingBar) {
        if (contestData == null || participant == null) return;

        // Set up before the config checks, so the bar shows data even when rating is disabled.
        ratingBar.setupRating(contestData, participant);

        BelsatroRatingConfig ratingConfig = contestData.getContestConfig().getRating();
        if (ratingConfig == null) {
            ratingBar.setRatingEnabled(false);
            return;
        }

        if (!contestData.getContestConfig().getRating().hasSubRatings()) {
            // Without sub-ratings the bar is rateable only while the contest runs.
            ratingBar.setRatingEnabled(contestData.isRunning());

            ratingBar.setOnRatingChangeListener(rating -> {
                // Reads the currently bound contest, so a config that gained sub-ratings since
                // setup sends no rating.
                if (contestData.getContestConfig().getRating().hasSubRatings()) return;

                // Maps the bar value back into vote units, per-participant maximum over maximum
                // rating, cast to int at the end.
                int convertedRating = (int) (((rating / ratingConfig.getMaxRating()) * ratingConfig.getMaxPerParticipant()));
                BelsatroVoteService.getInstance().setRating(contestData.getKey(), participant.getKey(), convertedRating, null, null, null);
            });
            return;
        }

        // with sub ratings, clicking on the rating component opens the participant content
        ratingBar.setRatingEnabled(false);
        ratingBar.setOnClickListener(v -> new OnBelsatroContentClick().setData(participant).openContent());
    }

    public void updateVoteCountStars(BelsatroVoteCountStar votesBadgeFree, BelsatroVoteCountStar votesBadgePaid, View viewVideo) {
        if (contestData == null || participant == null) return;

        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        int freeVotes = myVotes.getFreeCount();
        if (votesBadgeFree != null) {
            // Animates only when the count rose since the last bind, compared with the count
            // stored on the badge itself.
            if (votesBadgeFree.getVoteCount() < freeVotes) {
                BelsatroVoteService.animateVotes(votesBadgeFree, null);
            }
            if (freeVotes > 0) {
                votesBadgeFree.setText(String.valueOf(freeVotes));
                votesBadgeFree.setVisibility(View.VISIBLE);
            } else {
                votesBadgeFree.setVisibility(View.GONE);
            }
            // Stored even when zero, so a later rise from 0 still animates.
            votesBadgeFree.setVoteCount(freeVotes);
        }

        int paidVotes = myVotes.getPaidCount();
        if (votesBadgePaid != null) {
            // Same rule as the free badge: animate only when the stored count is below the new
            // paid count.
            if (votesBadgePaid.getVoteCount() < paidVotes) {
                BelsatroVoteService.animateVotes(votesBadgePaid, null);
            }
            if (paidVotes > 0) {
                votesBadgePaid.setText(String.valueOf(paidVotes));
                votesBadgePaid.setVisibility(View.VISIBLE);
            } else {
                votesBadgePaid.setVisibility(View.GONE);
            }
            votesBadgePaid.setVoteCount(paidVotes);
        }

        // The video view is optional and follows whether the participant has a video.
        if (viewVideo != null) {
            viewVideo.setVisibility(participant.getVideo() != null ? View.VISIBLE : View.GONE);
        }
    }

    public void updateVoteCountIcon(ImageView voteImageView) {
        if (contestData == null || participant == null) return;

        // Icon setup receives notVotedColor and the app's primary dark colour. The style's icon
        // tint is applied afterwards when votes are visible.
        BelsatroVoteService.setupVoteIcon(voteImageView, participant, notVotedColor, BelsatroSettings.getColor(R.color.belsatro_primary_dark));

        if (!contestData.isVotesHidden()) {
            BelsatroUtil.image(voteImageView).changeIconTint(styleUtil.getIconTint());
            voteImageView.setVisibility(View.VISIBLE);
        } else {
            voteImageView.setVisibility(View.GONE);
        }
    }

    public void setAccessibility() {
        if (participant == null || contestData == null) return;

        String contestType = contestData.getContestType();
        boolean hasRating = contestData.getContestConfig().getRating() != null;
        // Example: running number 3 and title Blue give "3 .Blue"; with no running number only the
        // title is used.
        String participantContent = runningNumber != null ? runningNumber + " ." + participant.getTitle() : participant.getTitle();
        // Rating contests are never described as voted.
        boolean isVoted = !hasRating && participant.getVoteCountData().hasVoted();

        BelsatroAccessibilityData accessibilityData = participant.getStyle() != null ? participant.getStyle().getAccessibility() : null;

        // Applies the description to rootView, which attach sets, and presents the tile as a
        // button.
        new BelsatroContestAccessibility(this.rootView)
                .setContentForParticipant(true)
                .isVoted(isVoted)
                .setContestType(contestType)
                .setParticipantContent(participantContent)
                .setAdditionalContent(this.additionalAccessibilityContent)
                .setClassName(Button.class.getName())
                .setAccessibilityData(accessibilityData);
    }

    /**
     * Builds the skin's root view. It is called from attach with the parent's context, after
     * styleUtil has that context.
     */
    public abstract View createView(Context context);

    private void getTopVoteCount(
            final BelsatroParticipantData participantData,
            final BelsatroContestData belsatroContestData,
            BelsatroResultListener<Long> resultListener) {

        // Loads the contest's participants and reports the highest total vote count. The search
        // starts from this participant's own total, so the result is never below it. Null entries
        // are skipped, and a null list yields the participant's own count.
        BelsatroSDK.getContestParticipants(belsatroContestData.getKey(), null)
                .onData(participantDataList -> {
                    long topVoteCount = participantData.getVoteCountData().getTotalVoteCount();
                    if (participantDataList != null) {
                        for (int i = 0; i < participantDataList.size(); i++) {
                            BelsatroParticipantData data = participantDataList.get(i);
                            if (data != null) {
                                long voteCount = data.getVoteCountData().getTotalVoteCount();
                                if (voteCount > topVoteCount) topVoteCount = voteCount;
                            }
                        }
                    }

                    resultListener.onResult(topVoteCount);
                }).load();
    }
}

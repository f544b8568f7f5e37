/*
 * Shows a vote button for one contest participant on a card, either as a text button or as a
 * circular icon with a vote count, result percentage and renewal timer. The contest and
 * participant keys come from XML attributes or setters. The no-argument updateContent then loads
 * both records from Realm asynchronously, and a second asynchronous read decides whether a free
 * vote can be given. Only after that read returns are the button model, layout, colours and
 * visibility built. While attached and keyed, a VoteListener registered with BelsatroVoteService
 * re-renders the button on vote changes, and taps call setVote or setUnVote.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.popup.DefaultValues;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.accessibility.BelsatroVoteButtonAccessibility;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.ViewLifecycle;
import com.belsatro.sdk.util.view.time.CircleTimer;

import java.util.concurrent.TimeUnit;

/**
 * Card whose inner layout holder, text or circle, is created on the first render of a running
 * contest and then reused for the life of the view.
 */
public class BelsatroVoteButton extends CardView {
    private static final String TAG = "BelsatroVoteButton";

    /**
     * Copied from the contest config's isVoteRemovalAllowed on each render; together with
     * myParticipantVotes it decides whether a tap removes a vote and whether the button stays
     * visible.
     */
    private boolean canRemoveVotes = false;
    /**
     * My total votes for this participant; a tap can only unvote when it is above zero, and the
     * default skin shows it as the count text.
     */
    private long myParticipantVotes = 0;
    /**
     * My total votes across the contest, compared with the free per-contest maximum in
     * onVoteClick.
     */
    private long myContestVotes;
    private BelsatroContestConfig contestConfig;


    // Views
    private ViewGroup root;

    // accessibility
    private BelsatroVoteButtonAccessibility accessibility;

    /**
     * Picks which holder createLayout inflates; set from the factory model, then possibly
     * overridden by createVoteButton.
     */
    private boolean isTextButton = false;
    /**
     * Result of the asynchronous free-vote check; a null answer is stored as false.
     */
    private boolean canGiveFreeVote = false;


    private String contestKey;
    private String participantKey;

    /**
     * Kept so that renders after a setVoteCountVisible call still apply the choice to the count
     * text.
     */
    private boolean voteCountVisible = true;


    private BelsatroContestFactory.VoteButtonModel voteButtonModel;
    private BelsatroParticipantData participantData;
    private String skin;
    private BelsatroVoteButtonConfigData voteButtonConfigData;
    private boolean hasVoted;
    /**
     * Tint for the circle icon, recomputed in buttonIconSkin; the count-text colour there is
     * contrasted against the value left by the previous render, or this default on the first.
     */
    private Integer iconColor = BelsatroSettings.getColor(R.color.belsatro_green_dark);

    /**
     * Defaults that createVoteButton replaces with the style's hex colours, each falling back to
     * its current value when the hex is missing.
     */
    private Integer voteColor = BelsatroSettings.getColor(R.color.belsatro_green_dark);
    private Integer buttonTextColor = BelsatroSettings.getColor(R.color.belsatro_white);
    private Integer unVoteColor = BelsatroSettings.getColor(R.color.belsatro_red_dark);
    private BelsatroStyle buttonStyle;
    private BelsatroStyle participantStyle;
    private TextViewHolder textHolder;
    private CircleViewHolder circleHolder;

    /**
     * Re-renders straight from the delivered data when the change is for this participant; any
     * other change, such as another participant under a contest-level listener, triggers a fresh
     * Realm read instead.
     */
    private final VoteListener voteListener = new VoteListener() {
        @Override
        public void onVoteChange(BelsatroContestData contestData, BelsatroParticipantData item, int voteResult) {
            if (item != null && item.getKey().equals(participantKey)) {
                QLog.d(TAG, "onVoteChange: %s", item.getTitle());

                updateContent(contestData, item);

                // Only a positive result shows the thank-you toast.
                if (voteResult > 0) {
                    final String imageKey = item.getImageKey();
                    // Posting through runOnUiThread keeps the toast on the main thread, whichever
                    // thread delivers the callback.
                    BelsatroWorkService.runOnUiThread(() -> ImageToast.make(getContext())
                            .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                            .setImage(imageKey)
                            .show());
                }
            } else {
                updateContent();
            }
        }
    };

    /**
     * Removes any earlier registration first so the listener is held at most once. It registers
     * only while attached and keyed; one_vs_one listens at contest level, while other skins listen
     * to this participant only.
     */
    private void addListener(String skin) {
        removeListener();

        if (isAttachedToWindow() && !TextUtils.isEmpty(contestKey)) {
            if ("one_vs_one".equals(skin))
                BelsatroVoteService.getInstance().addContestListener(contestKey, voteListener);
            else
                BelsatroVoteService.getInstance().addVoteListener(contestKey, participantKey, voteListener);
        }
    }

    /**
     * Uses the current keys, so it must run before either key is replaced, which is why both
     * setters call it first.
     */
    private void removeListener() {
        if (TextUtils.isEmpty(contestKey))
            return;

        BelsatroVoteService.getInstance().removeListener(contestKey, participantKey, voteListener);
    }

    /**
     * Fades and grows the view back to full size after a 300 ms delay. Clearing the listener keeps
     * an end listener left on the same animator by animateOut from acting on this animation.
     */
    private static void animateIn(View view) {
        // Ensure that it's shown
        view.setVisibility(VISIBLE);

        // Run animation
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null)
                .start();
    }

    /**
     * Fades and shrinks the view to zero over 300 ms, handing the view to AnimationEndListener
     * when the animation ends.
     */
    private static void animateOut(View view) {
        // Run animation
        view.animate()
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(300)
                .setListener(new AnimationEndListener(view))
                .start();
    }

    /**
     * Posted with a delay that ends at the cooldown end time, and removed at the start of each
     * render, so at most one pending refresh comes from the latest render.
     */
    private final Runnable onRenew = this::updateContent;

    private static final String DEFAULT_SKIN = "default";
    private static final String BATTLE_SKIN = "battle";
    private static final int ANIMATION_DURATION = 300;
    /**
     * Icon alpha used when neither a free nor a star vote can be given.
     */
    private static final float NOT_IN_USE_ALPHA = 0.2f;


    /**
     * init must run before readAttrs, because the setters it reaches call updateContent, whose
     * results render into the inflated root.
     */
    public BelsatroVoteButton(Context context) {
        super(context);

        init();
        readAttrs(context, null);
    }

    public BelsatroVoteButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
        readAttrs(context, attrs);
    }

    public BelsatroVoteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
        readAttrs(context, attrs);
    }

    /**
     * Lifecycle hooks reload the content when a context is gained and unregister the listener when
     * it is lost. In the layout editor the circle layout is inflated for preview only and its
     * holder is not kept. Clicks on the root and on the battle percentage both go to onVoteClick.
     */
    private void init() {
        ViewLifecycle.attach(this)
                .setOnGainContext(this::updateContent)
                .setOnLoseContext(this::removeListener)
                .setForegroundRequired(false);

        // Inflate the view
        LayoutInflater.from(getContext())
                .inflate(R.layout.belsatro_vote_button_layout, this, true);

        // Cache the root of the view
        root = findViewById(R.id.belsatro_vote_button_root);
        root.setOnClickListener(this::onVoteClick);

        if (isInEditMode())
            CircleViewHolder.init(getContext(), root);

        // Setup ripple for the root view
        BelsatroUtil.view(root).setupRippleForeground(0, Color.BLACK);
        accessibility = new BelsatroVoteButtonAccessibility(this);
        accessibility.setClassName(getClass().getName());
        root.setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_content));

    }

    /**
     * Each recognised attribute goes through its setter, so a button declared in XML with both
     * keys starts loading on its own; the TypedArray is recycled in finally even if reading
     * throws.
     */
    private void readAttrs(Context context, AttributeSet attrs) {
        if (attrs == null || context == null) {
            return;
        }
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, R.styleable.BelsatroVoteButton, 0, 0);
            for (int i = 0; i < ta.getIndexCount(); ++i) {
                int attr = ta.getIndex(i);
                if (attr == R.styleable.BelsatroVoteButton_cvb_contest_id) {
                    setContestKey(ta.getString(attr));
                } else if (attr == R.styleable.BelsatroVoteButton_cvb_participant_key) {
                    setParticipantKey(ta.getString(attr));
                }
            }
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    /**
     * Unregisters under the old key before replacing it; updateContent does nothing until both
     * keys are set.
     */
    public void setContestKey(String contestKey) {
        removeListener();

        this.contestKey = contestKey;
        updateContent();
    }

    public void setParticipantKey(String participantKey) {
        removeListener();

        this.participantKey = participantKey;
        updateContent();
    }

    /**
     * Before the circle layout exists, only the flag is stored; it takes effect on the next circle
     * render.
     */
    public void setVoteCountVisible(boolean showVoteCount) {
        if (circleHolder != null)
            circleHolder.countText.setVisibility(showVoteCount ? View.VISIBLE : View.INVISIBLE);
        this.voteCountVisible = showVoteCount;
    }

    /**
     * Updates content of this button
     */
    public void updateContent() {
        // Both keys are required, so a button with only one key set never loads or shows data.
        if (TextUtils.isEmpty(contestKey) || TextUtils.isEmpty(participantKey))
            return;

        // Both records are read inside one asynchronous Realm transaction and handed to the
        // UI-thread overload as a pair; a null pair leaves the button unchanged.
        BelsatroRealmHelper.read(realm -> {
            // Read contest and item data
            BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
            BelsatroParticipantData itemData = BelsatroParticipantData.getContestParticipant(realm, participantKey);
            return new Pair<>(contestData, itemData);
        }).onResult(pair -> {
            if (pair != null)
                updateContent(pair.first, pair.second);
        }).runTransactionAsync();
    }

    /**
     * Updates content of this button
     *
     * @param contest     contestData data
     * @param participant The participant data
     */
    @UiThread
    public void updateContent(@Nullable BelsatroContestData contest, @Nullable BelsatroParticipantData participant) {
        // Valid data re-registers the listener for the contest's skin. Missing data clears both
        // keys, so later no-argument updates return early until the setters are called again.
        if (contest != null && participant != null) {
            contestKey = contest.getKey();
            participantKey = participant.getKey();
            addListener(contest.getSkinType());
        } else {
            contestKey = null;
            participantKey = null;
        }

        // The free-vote check needs its own Realm read; everything after it runs in the result
        // callback, in this order.
        BelsatroRealmHelper.read(realm -> BelsatroVoteService.canGiveFreeVote(contest, participant, realm))
                .onResult(canGiveFreeVote -> {
                    this.canGiveFreeVote = DefaultValues.orDefault(canGiveFreeVote, false);
                    // Drops any pending renewal refresh before updateRenewCircle may post a new
                    // one.
                    removeCallbacks(onRenew);
                    if (contest == null || participant == null) {
                        setVisibility(INVISIBLE);
                        return;
                    }
                    participantStyle = participant.getStyle();
                    hasVoted = participant.getVoteCountData().getMyVotes().hasVoted();
                    skin = contest.getSkinType();
                    contestConfig = contest.getContestConfig();
                    canRemoveVotes = contestConfig.isVoteRemovalAllowed();
                    myContestVotes = contest.getVoteCountData().getMyVotes().getTotalCount();
                    myParticipantVotes = participant.getVoteCountData().getMyVotes().getTotalCount();
                    voteButtonConfigData = contest.getContestConfig().getVoteButton();
                    participantData = participant;
                    // When the factory is missing or returns nothing, voteButtonModel keeps the
                    // value from the previous render; createVoteButton may then replace it from
                    // the contest config.
                    BelsatroContestFactory contestFactory = BelsatroSettings.factory().getContestFactory();
                    if (contestFactory != null) {
                        voteButtonModel = contestFactory.getCustomModel(skin);
                    }
                    if (voteButtonModel != null) {
                        isTextButton = voteButtonModel.isTextVoteButton();
                    }
                    // Runs before the running check, so colours and the model are refreshed even
                    // when the button is then hidden.
                    createVoteButton();

                    if (!contest.isRunning()) {
                        setVisibility(INVISIBLE);
                        return;
                    }

                    createLayout();
                    updateLayout(contest, participant);
                    // One-vs-one keeps its visibility; other skins hide when no kind of vote can
                    // be given (a null answer counts as none) and no vote of mine can be removed.
                    if (!"one_vs_one".equals(skin)) {
                        // Example: with removal allowed and 2 votes of mine, the button stays
                        // visible even when canGiveAnyVote answers false or null.
                        boolean canUnVote = canRemoveVotes && myParticipantVotes > 0;
                        BelsatroVoteService.canGiveAnyVote(contest, participant, hasVote -> setVisibility(canUnVote || hasVote != null && hasVote ? VISIBLE : INVISIBLE));
                    }
                }).runTransactionAsync();
    }

    /**
     * Reads colours from the config style, and tints the icon when a primary or secondary colour
     * is given. A model is built only when both icons are set or the title is non-empty. Example:
     * a title "Vote" with both icons gives a tinted icon button; a title alone gives a text
     * button. The title serves as both vote and unvote text, and the second setTextVoteButton
     * call, with isTextButton, is the value that holds.
     */
    private void createVoteButton() {
        boolean tintIcon = false;
        if (voteButtonConfigData != null) {
            BelsatroStyle voteButtonStyle = voteButtonConfigData.getStyle();
            if (voteButtonStyle != null) {
                buttonStyle = voteButtonStyle;
                voteColor = BelsatroUtil.color().hexToColor(voteButtonStyle.getPrimaryColor(), voteColor);
                unVoteColor = BelsatroUtil.color().hexToColor(voteButtonStyle.getSecondaryColor(), unVoteColor);
                buttonTextColor = BelsatroUtil.color().hexToColor(voteButtonStyle.getTextColor(), buttonTextColor);
                tintIcon = voteButtonStyle.getPrimaryColor() != null || voteButtonStyle.getSecondaryColor() != null;
            }
            boolean hasIcon = false;
            if (voteButtonConfigData.getVotedIcon() != null && voteButtonConfigData.getIcon() != null)
                hasIcon = true;

            boolean isTextVoteButton = false;
            if (voteButtonConfigData.getTitle() != null && !voteButtonConfigData.getTitle().isEmpty())
                isTextVoteButton = true;

            if (hasIcon || isTextVoteButton) {
                isTextButton = isTextVoteButton && !hasIcon;
                voteButtonModel = new BelsatroContestFactory.VoteButtonModel()
                        .setVoteButtonTexts(voteButtonConfigData.getTitle(), voteButtonConfigData.getTitle())
                        .setTextVoteButton(voteButtonConfigData.getTitle() != null && !voteButtonConfigData.getTitle().isEmpty())
                        .setVoteButtonTextColor(buttonTextColor)
                        .setVoteButtonIcon(voteButtonConfigData.getIcon(), voteButtonConfigData.getVotedIcon())
                        .setTextVoteButton(isTextButton)
                        .setTintIcon(tintIcon)
                        .setVoteButtonBgColors(voteColor, unVoteColor);

            }
        }
    }


    /**
     * The text holder renders in buttonTextSkin. The circle holder uses the factory model's
     * drawables only when the contest has no button config; otherwise it uses a skin-specific
     * icon, with percentage clicks wired only for one_vs_one. The renewal ring is refreshed
     * afterwards in every case.
     */
    private void updateLayout(@Nullable BelsatroContestData contest, @Nullable BelsatroParticipantData participant) {


        if (textHolder != null)
            buttonTextSkin();

        if (circleHolder != null) {
            if (voteButtonConfigData == null && voteButtonModel != null) {
                // The holder's itemView is the root itself, because inflate with attachToRoot true
                // returns the root.
                circleHolder.itemView.setVisibility(VISIBLE);
                int voteDrawable;
                if (hasVoted)
                    voteDrawable = voteButtonModel.getGoldVoteIcon();
                else
                    voteDrawable = voteButtonModel.getFreeVoteIcon();
                // A resource id of 0 means no drawable, so the current image is kept.
                if (voteDrawable != 0) {
                    circleHolder.voteIcon.setImageResource(voteDrawable);
                }
                circleHolder.voteIcon.setImageTintList(null);
            } else {
                if ("one_vs_one".equals(skin)) {
                    circleHolder.resultPercentageLayout.setVisibility(VISIBLE);
                    circleHolder.resultPercentage.setOnClickListener(this::onVoteClick);
                    buttonIconSkin(contest, participant, canGiveFreeVote, BATTLE_SKIN);
                } else {
                    circleHolder.resultPercentageLayout.setVisibility(GONE);
                    circleHolder.resultPercentage.setOnClickListener(null);
                    buttonIconSkin(contest, participant, canGiveFreeVote, DEFAULT_SKIN);
                }
            }
        }
        updateRenewCircle(contestKey, participantKey);

    }


    /**
     * Hides the button with an animation when no free vote is possible and none has been given.
     * Otherwise it sizes the button to wrap content, then takes the font and size from the button
     * style over the participant style, with the bold app font and 16sp as defaults.
     */
    private void buttonTextSkin() {
        if (textHolder == null)
            return;

        if (!canGiveFreeVote && !hasVoted) {
            animateOut(this);
            return;
        }

        if (getVisibility() != VISIBLE)
            animateIn(this);

        BelsatroUtil.view(this)
                .setViewHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setViewWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        StyleUtilEngine engine = BelsatroUtil.style().addParentStyle(0, participantStyle).setStyle(buttonStyle);

        String fontKey = engine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_bold));
        int textSizePx = engine.getTextSize(BelsatroUtil.text().spToPx(16)); //default

        String voteText = null;
        Integer voteButtonBgColor = null;
        Integer textColor;
        if (voteButtonModel != null && voteButtonModel.getVoteText() != null) {
            // Unvote text and colour are used only when removal is allowed and no free vote
            // remains. Example: removal allowed with canGiveFreeVote true still shows the vote
            // text.
            if (canRemoveVotes && !canGiveFreeVote) {
                voteText = voteButtonModel.getUnVoteText();
                voteButtonBgColor = voteButtonModel.getUnVoteButtonBgColor();
            } else {
                voteText = voteButtonModel.getVoteText();
                voteButtonBgColor = voteButtonModel.getVoteButtonBgColor();
            }
            textColor = voteButtonModel.getVoteButtonTextColor();
        } else {
            if (canRemoveVotes && !canGiveFreeVote) {
                voteText = BelsatroSettings.getString(R.string.belsatro_unvote);
                voteButtonBgColor = unVoteColor;
            } else {
                voteText = BelsatroSettings.getString(R.string.belsatro_vote);
                voteButtonBgColor = voteColor;
            }
            // Without model text, the text colour is computed as the contrast of the chosen
            // background so it stays readable.
            textColor = BelsatroUtil.color().getContrastColor(voteButtonBgColor);
        }
        if (!CTextUtils.isEmpty(voteText)) {
            BelsatroUtil.text(textHolder.buttonText).html(voteText).setTextSizePx(textSizePx);
        }

        if (textColor != null)
            BelsatroUtil.text(textHolder.buttonText).setTextColor(textColor);
        if (fontKey != null)
            BelsatroUtil.text(textHolder.buttonText).setFont(fontKey);

        if (voteButtonBgColor != null)
            setCardBackgroundColor(voteButtonBgColor);

        setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large));
    }

    /**
     * Only the first call decides the holder; a later change of isTextButton does not swap the
     * layout.
     */
    private void createLayout() {
        if (textHolder != null || circleHolder != null)
            return;


        if (isTextButton) {
            textHolder = TextViewHolder.init(getContext(), root);
            circleHolder = null;
        } else {
            circleHolder = CircleViewHolder.init(getContext(), root);
            textHolder = null;
        }

    }
    /**
     * Holds the circle layout's views; the renewal ring hides itself when its timer finishes.
     */
    public static class CircleViewHolder extends RecyclerView.ViewHolder {
        CircleTimer renewCircle;
        BelsatroImageView voteIcon;
        TextView countText;
        View resultPercentageLayout;
        TextView resultPercentage;


        private CircleViewHolder(View itemView) {
            super(itemView);

            renewCircle = itemView.findViewById(R.id.belsatro_vote_button_layout_renewal_circle);
            renewCircle.setOnTimerFinishesListener(() -> renewCircle.setVisibility(GONE));

            voteIcon = itemView.findViewById(R.id.vote_button_icon);
            countText = itemView.findViewById(R.id.vote_button_unused_count);
            resultPercentageLayout = itemView.findViewById(R.id.vote_button_percentage_layout);
            resultPercentage = itemView.findViewById(R.id.vote_button_result_percentage);
        }

        public static CircleViewHolder init(Context context, ViewGroup root) {
            // With attachToRoot true, inflate returns the root, so the lookups search the whole
            // root and itemView is the root.
            View itemView = LayoutInflater.from(context).inflate(R.layout.belsatro_vote_button_circle_layout, root, true);
            return new CircleViewHolder(itemView);
        }
    }

    /**
     * Holds the single label of the text layout, inflated into the root the same way as the circle
     * holder.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView buttonText;

        private TextViewHolder(View itemView) {
            super(itemView);
            buttonText = itemView.findViewById(R.id.vote_button_text);
        }

        public static TextViewHolder init(Context context, ViewGroup root) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.belsatro_vote_button_text_layout, root, true);
            return new TextViewHolder(itemView);
        }
    }

    /**
     * Dereferences participant and contest without checks; its only caller is reached after
     * updateContent has returned on null data. It reads hasVoted from the vote count data, not
     * from my votes, and the local variable shadows the field.
     */
    private void buttonIconSkin(@Nullable BelsatroContestData contest, @Nullable BelsatroParticipantData participant, boolean canGiveFreeVote, String skin) {
        if (circleHolder == null)
            return;

        buttonTextColor = BelsatroUtil.color().getContrastColor(iconColor);

        boolean hasVoted = participant.getVoteCountData().hasVoted();
        BelsatroImageData icon = null;
        if (voteButtonModel != null) {
            if (hasVoted)
                icon = voteButtonModel.getVoteIcon();
            else
                icon = voteButtonModel.getUnvoteIcon();
        }

        // Example: voted gives voteColor, otherwise unVoteColor; the default skin may later turn
        // it gold.
        iconColor = (hasVoted ? voteColor : unVoteColor);

        boolean isTinting = false;
        if (DEFAULT_SKIN.equals(skin)) {
            // Only the field changes; the skin parameter still selects the branch below, and the
            // next render resets the field from the contest.
            this.skin = "normal";
            BelsatroUtil.text(circleHolder.countText)
                    .textColor(buttonTextColor)
                    .formatNumber(myParticipantVotes)
                    .setVisibility(voteCountVisible ? VISIBLE : GONE);

            boolean canGiveStarVote = BelsatroVoteService.canGiveStarVote(contest, participant);
            final float alpha;
            // The button stays enabled and opaque while either a free or a star vote can be given;
            // otherwise it is disabled and dimmed to NOT_IN_USE_ALPHA.
            if (canGiveFreeVote || canGiveStarVote) {
                alpha = 1;
                setEnabled(true);
            } else {
                alpha = NOT_IN_USE_ALPHA;
                setEnabled(false);
            }
            BelsatroUtil.view(circleHolder.voteIcon).changeViewAlpha(alpha);

            // Gold marks a running contest where paid votes are allowed but no free vote remains.
            if (contest.isRunning() && !canGiveFreeVote && contest.isPaidVoteAllowed()) {
                iconColor = BelsatroSettings.getColor(R.color.belsatro_gold);
            }

            circleHolder.countText.postInvalidate();
        } else {
            BelsatroUtil.text(circleHolder.countText)
                    .textColor(buttonTextColor)
                    .setVisibility(GONE);

            circleHolder.resultPercentage.setTextColor(Color.WHITE);

            BelsatroMyVotes myVotes = contest.getVoteCountData().getMyVotes();

            boolean hasVote = hasVoted;
            if (!hasVoted)
                hasVote = myVotes.getTotalCount() > 0;

            // Percentages show only when votes are not hidden and either a vote exists or the
            // contest has ended.
            togglePercentage(!contest.isVotesHidden() && (hasVote || !contest.isRunning()), contest, participant);
        }

        if (icon != null) {
            icon.getImageChooser().to(circleHolder.voteIcon);

            // voteButtonModel is non-null here because icon was only set from it; the image is
            // tinted only when it has alpha and the model asks for tinting.
            if (icon.isHasAlpha() && voteButtonModel.isTentIcon()) {
                isTinting = true;
            }
            setCardBackgroundColor(Color.TRANSPARENT);
        } else {
            // Without a model icon, a filled or hollow star is shown and always tinted.
            circleHolder.voteIcon.setImageResource(hasVoted ? R.drawable.belsatro_ic_star_filled : R.drawable.belsatro_ic_star_hollow);
            isTinting = true;
            // The battle skin's card colour is set with its percentage above.
            if (!BATTLE_SKIN.equals(skin))
                setCardBackgroundColor(Color.WHITE);
        }
        if (isTinting) {
            BelsatroUtil.image(circleHolder.voteIcon).changeIconTint(iconColor);
        } else circleHolder.voteIcon.setImageTintList(null);

        QLog.d(TAG, " is tinted %s", isTinting);

    }

    /**
     * When shown, the card takes the voted or unvoted colour and the label shows the participant's
     * total votes as a percentage of the contest total; when hidden, the card is white.
     */
    private void togglePercentage(boolean visible, @Nullable BelsatroContestData contest, @Nullable BelsatroParticipantData participantData) {
        if (circleHolder == null)
            return;

        // Toggle views
        if (visible) {
            if (participantData.getVoteCountData().hasVoted())
                setCardBackgroundColor(voteColor);
            else
                setCardBackgroundColor(unVoteColor);

            circleHolder.resultPercentage.setText(getContext().getString(R.string.belsatro_percentage_format,
                    BelsatroUtil.text().getPercentage(participantData.getVoteCountData().getTotalVoteCount(), contest.getVoteCountData().getTotalVoteCount())));
        } else {
            setCardBackgroundColor(Color.WHITE);
        }

        // Skip the animation while the relevant view is still partially transparent
        if (!(visible && getAlpha() < 1f) && !(!visible && circleHolder.resultPercentageLayout.getAlpha() < 1f)) {
            // Run animation
            if (visible) {
                // The icon goes and the layout is reset to zero size and alpha, so animateIn grows
                // it from nothing.
                circleHolder.voteIcon.setVisibility(GONE);
                circleHolder.resultPercentageLayout.setAlpha(0f);
                circleHolder.resultPercentageLayout.setScaleX(0f);
                circleHolder.resultPercentageLayout.setScaleY(0f);
                animateIn(circleHolder.resultPercentageLayout);
            } else {
                animateOut(circleHolder.resultPercentageLayout);
                animateIn(circleHolder.voteIcon);
            }
        }
    }

    /**
     * Works only for contests with renewal enabled, reading both records inside an asynchronous
     * transaction and applying the results on the UI thread. Example: now = 1000 and cooldown end
     * = 61000 posts onRenew 60000 ms later. Without a free vote, the ring runs from the end time
     * over the cooldown, or else over daysBetween days; for example, 1 day is 86,400,000 ms.
     */
    private void updateRenewCircle(String contestKey, String itemKey) {
        if (circleHolder == null)
            return;

        BelsatroRealmHelper.read(realm -> {
            BelsatroContestData contestData = BelsatroContestData.getContest(realm, contestKey);
            BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, itemKey);

            if (contestData == null || !contestData.isRenewEnabled()) {
                return;
            }

            final boolean canSaveFreeVote = BelsatroVoteService.canGiveFreeVote(contestData, participantData, realm);
            final long cooldownTimerEndTime = BelsatroVoteService.getCooldownEndTime(realm, contestKey, itemKey);
            final long now = System.currentTimeMillis();

            BelsatroWorkService.runOnUiThread(() -> {
                if (now < cooldownTimerEndTime) {
                    postDelayed(onRenew, cooldownTimerEndTime - now);
                }

                if (!canSaveFreeVote) {
                    final BelsatroRenewFreeVote renewFreeVote = contestData.getContestConfig().getRenewFreeVote();
                    long duration = renewFreeVote != null ? renewFreeVote.getCooldown() : 0L;
                    if (duration <= 0 && renewFreeVote != null)
                        duration = TimeUnit.DAYS.toMillis(renewFreeVote.getDaysBetween());

                    // A negative end time hides the ring instead of starting it.
                    if (cooldownTimerEndTime >= 0L) {
                        circleHolder.renewCircle.startTimer(cooldownTimerEndTime, duration);
                        circleHolder.renewCircle.setVisibility(VISIBLE);
                    } else {
                        circleHolder.renewCircle.setVisibility(GONE);
                    }
                } else {
                    circleHolder.renewCircle.setVisibility(GONE);
                }
            });
        }).runTransactionAsync();
    }

    private void onVoteClick(View v) {

        if ("one_vs_one".equals(skin) && canRemoveVotes && myParticipantVotes > 0) {
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, null, null);
            accessibility.updateVote(false);
        } else if (myParticipantVotes > 0 && canRemoveVotes && (contestConfig != null && (isLimitReached(myContestVotes, contestConfig.getFree().getMaxContest()) || isLimitReached(myParticipantVotes, contestConfig.getFree().getMaxParticipant())))) {
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, null, null);
            accessibility.updateVote(false);
        } else {
            BelsatroVoteService.getInstance().setVote(contestKey, participantKey, (contests, participants, result) -> accessibility.updateVote(true),
                    (contests, participants, error) -> {
                        if (error != null && BelsatroVoteService.isVoteConfirmError(error)) {
                            showConfirmPopup(contests, participants);
                        }
                    }, false);
        }
    }

    /**
     * A limit of -1 means unlimited, so it is never reached.
     */
    private static boolean isLimitReached(long votes, int max) {
        // Example: votes 3 with max 3 is reached; max -1 is never reached.
        return max != -1 && votes >= max;
    }

    /**
     * The popup needs both records and a BelsatroScreenActivity context; in any other case nothing
     * is shown.
     */
    private void showConfirmPopup(BelsatroContestData contests, BelsatroParticipantData participants) {
        if (contests != null && participants != null) {
            Context context = getContext();
            if (context instanceof BelsatroScreenActivity) {
                BelsatroVoteService.showConfirmPopup(contests, participants, (BelsatroScreenActivity) context, performCallback -> accessibility.updateVote(true), null);
            }
        }
    }

}

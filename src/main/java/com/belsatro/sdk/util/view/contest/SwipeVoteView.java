/*
 * Shows contest participants one at a time as a stack of two cards: the front card takes the
 * user's input and the back card already holds the next participant. Control starts at
 * updateContent(String), which loads the contest; updateContent() then fetches the participant
 * list once, and updateParticipants() fills both cards from currentParticipantIndex. Vote, skip
 * and star input each run a two-phase card animation that ends in onChoice, onNope or onStarVote.
 * The first two advance the index and redraw, while the star path opens the shop and leaves a
 * notifier that onResume shows once. The contest, list, index and current key are shared state
 * that all these callbacks read and write.
 */
package com.belsatro.sdk.util.view.contest;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.vote.SwipeVoteParticipantContainer;
import com.belsatro.sdk.activity.purchase.ParticipantVoteNotifier;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A widget for showing swipe vote component
 * 'green star' icon is the 'free vote' / 'love it' icon
 * 'golden star' icon is the 'super vote' / 'very love it' icon
 */
public class SwipeVoteView extends BelsatroLifecycleFrameLayout {

    private static final String TAG = "SwipeVoteView";
    /**
     * Start delay in milliseconds for the second phase of each button animation, handed to
     * ViewPropertyAnimator.setStartDelay.
     */
    private static final long START_DELAY = 100;

    /**
     * Null until the loader callback in updateContent(String) sets it, so every path that reads it
     * checks for null first.
     */
    private BelsatroContestData contestData;
    /**
     * Null until loaded, and set back to null on a load error; updateContent() only fetches again
     * while it is null.
     */
    private List<BelsatroParticipantData> participants;
    /**
     * Index of the front card. It may reach or pass participants.size(), which means every
     * participant has been shown.
     */
    private int currentParticipantIndex;
    /**
     * Copied from the front participant in updateParticipants, so callbacks that run after an
     * animation act on the participant that was on screen.
     */
    private String currentParticipantKey;
    /**
     * Set inside the star vote read transaction before the shop opens, then consumed and cleared
     * by onResume.
     */
    private ParticipantVoteNotifier shopMessageHelper;

    /**
     * Only the front container gets the choice listeners; the back one only shows the next
     * participant.
     */
    private SwipeVoteParticipantContainer frontSwipeVoteParticipantContainer;
    private SwipeVoteParticipantContainer backSwipeVoteParticipantContainer;
    private ViewGroup votingInactivePanel;
    private TextView votingInactiveText;
    private ImageButton restartSwipingButton;
    private ProgressBar loadingSpinner;
    private ViewGroup votingActivePanel;
    private TextView participantCount;

    private View voteButtonLayout;
    private ImageButton starVoteButton;
    private ImageButton voteButton;
    private TextView unusedVoteCounter;
    private View starVoteLayout;

    /**
     * Every constructor ends in init(), so the layout and listeners exist however the view is
     * created.
     */
    public SwipeVoteView(Context context) {
        super(context);
        init();
    }

    public SwipeVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeVoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns without change when the list is missing or the index is out of range, for example
     * index 3 in a list of three after the last card.
     */
    private void determineVoteButtonVisibility() {
        if (participants == null || (currentParticipantIndex < 0 || currentParticipantIndex >= participants.size())) {
            return;
        }

        BelsatroParticipantData participant = participants.get(currentParticipantIndex);
        if (participant == null) {
            return;
        }

        // The free vote check runs in an async Realm read, and the button is updated in onResult
        // once it finishes.
        BelsatroRealmHelper.read(realm -> {
            // Determine whether to show vote button
            return BelsatroVoteService.canGiveFreeVote(contestData, participant, realm);

        }).onResult(canGiveFreeVote -> {
            // A null result counts as no free vote. INVISIBLE keeps the button's space in the
            // layout, unlike GONE.
            if (canGiveFreeVote == null || !canGiveFreeVote) {
                voteButtonLayout.setVisibility(INVISIBLE);
            } else {
                voteButtonLayout.setVisibility(VISIBLE);
            }

        }).runTransactionAsync();
    }

    // Initialize the UI components and their listeners
    private void init() {
        // Inflating into this view must come first, because every findViewById below searches the
        // inflated children.
        inflate(getContext(), R.layout.swipe_vote_view, this);

        // Find UI components
        loadingSpinner = findViewById(R.id.swipe_vote_widget_loading_spinner);
        votingActivePanel = findViewById(R.id.voting_active);
        votingInactivePanel = findViewById(R.id.voting_inactive);
        votingInactiveText = findViewById(R.id.voting_inactive_text);
        restartSwipingButton = findViewById(R.id.restart_swiping);
        participantCount = findViewById(R.id.participant_count);

        starVoteLayout = findViewById(R.id.star_vote_layout);
        voteButtonLayout = findViewById(R.id.swipe_vote_view_green_star_layout);
        starVoteButton = findViewById(R.id.vote_star_button);
        voteButton = findViewById(R.id.swipe_vote_view_vote_button);
        unusedVoteCounter = findViewById(R.id.vote_free_unused_count);

        frontSwipeVoteParticipantContainer = findViewById(R.id.swipe_vote_fragment_front_container);
        backSwipeVoteParticipantContainer = findViewById(R.id.swipe_vote_fragment_behind_container);
        // Kept local because only its click listener is needed after setup.
        ImageButton skipButton = findViewById(R.id.skip_button);

        // Setup listeners for buttons
        skipButton.setOnClickListener(skipButtonOnClickListener);
        // The listener fields are declared further down, but field initializers run before the
        // constructor body calls init(), so they are already set here.
        restartSwipingButton.setOnClickListener(restartSwipingButtonOnClickListener);

        // Setup swipe vote containers as front and back containers
        frontSwipeVoteParticipantContainer.setFrontRole(true);
        backSwipeVoteParticipantContainer.setFrontRole(false);

        // Add callbacks to front container to
        //  listen yes / no / vote input from the user
        frontSwipeVoteParticipantContainer.setOnChoiceListener(onChoice);
        frontSwipeVoteParticipantContainer.setOnNopeListener(onNope);
        frontSwipeVoteParticipantContainer.setOnStarVoteListener(onStarVote);
    }

    /**
     * Goes through updateContent() rather than updateParticipants(), so a list left null by a load
     * error is fetched again and an ended contest shows its ended text.
     */
    private void restartSwiping() {
        currentParticipantIndex = 0;
        updateContent();
    }

    /**
     * The index grows without a bound; updateParticipants turns an index past the end into the
     * finished screen. With three participants, the third choice makes the index 3 and shows the
     * restart button.
     */
    private void nextParticipant() {
        ++currentParticipantIndex;
        updateContent();
    }

    /**
     * Updates swipe vote UI contents to show next participant until
     * there are no participants left.
     */
    private void updateParticipants() {
        // Both the contest and the list are needed, because the cards load by contest key and
        // participant key.
        if (contestData == null || participants == null) {
            return;
        }

        // Get participant that is in front
        BelsatroParticipantData frontParticipant = participants.size() > currentParticipantIndex ?
                participants.get(currentParticipantIndex) : null;

        // Get participant that is behind front
        BelsatroParticipantData behindParticipant = participants.size() > (currentParticipantIndex + 1) ?
                participants.get(currentParticipantIndex + 1) : null;

        // No more participants left
        if (frontParticipant == null) {
            // An empty list shows the no-participants text and hides restart, since there is
            // nothing to swipe again.
            if (participants.isEmpty()) {
                votingInactiveText.setText(BelsatroSettings.getString(R.string.belsatro_contest_has_no_participants));
                restartSwipingButton.setVisibility(View.GONE);
            } else if (participants.size() <= currentParticipantIndex) {
                // Every participant has been seen: the text is cleared and restart is offered,
                // which sets the index back to 0.
                votingInactiveText.setText("");
                restartSwipingButton.setVisibility(View.VISIBLE);
            }
            // Both finished cases end on the inactive panel and return before any card is loaded.
            setVotingActive(false);
            return;
        }

        // Stored before the cards load, so onChoice and onStarVote use this key even while the
        // next participant is being prepared.
        currentParticipantKey = frontParticipant.getKey();

        // Load participant content into front participant container
        frontSwipeVoteParticipantContainer.loadParticipant(contestData.getKey(), frontParticipant.getKey(), currentParticipantIndex);

        // Load participant content into behind participant container
        if (behindParticipant != null) {
            // The back card gets the following participant at index + 1, so it is ready to show
            // when the front card leaves.
            backSwipeVoteParticipantContainer.loadParticipant(contestData.getKey(), behindParticipant.getKey(), currentParticipantIndex + 1);
        } else {
            // When the front card is the last one, the back card gets a null key and index -1
            // instead of a participant.
            backSwipeVoteParticipantContainer.loadParticipant(contestData.getKey(), null, -1);
        }

        // Update counter text
        participantCount.setText(BelsatroSettings.getString(R.string.belsatro_participant_counter, String.valueOf(currentParticipantIndex + 1), String.valueOf(participants.size())));

        // Update vote button styles
        setupVoteButton(voteButtonLayout, voteButton, unusedVoteCounter, contestData, frontParticipant);

        // Hide vote button if free vote is unavailable
        determineVoteButtonVisibility();

        // Button listeners are attached here rather than in init(), so the buttons only act once a
        // front participant has been loaded.
        voteButton.setOnClickListener(myChoiceButtonClickListener);
        starVoteButton.setOnClickListener(starVoteClickListener);

        // The spinner is hidden only after a front card is loaded. The counter above shows index +
        // 1 of the list size, so index 0 of 5 gives 1 and 5.
        loadingSpinner.setVisibility(GONE);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // Helper is set before opening the shop and used once when returning
        if (shopMessageHelper != null) {
            shopMessageHelper.showVoteToast();
        }
        // Cleared in every case, so the toast shows at most once per trip to the shop.
        shopMessageHelper = null;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The free vote check runs again each time the window becomes visible, so changes made
        // while it was hidden show up.
        if (visibility == View.VISIBLE) {
            determineVoteButtonVisibility();
        }
    }

    /**
     * Toggle between voting active / inactive UI
     */
    public void setVotingActive(boolean active) {
        // The two panels always take opposite states, so exactly one of them is visible.
        votingActivePanel.setVisibility(active ? VISIBLE : GONE);
        votingInactivePanel.setVisibility(active ? GONE : VISIBLE);
    }

    /**
     * Manages the style of the coloured vote buttons, based on the vote count and vote limits
     *
     * @param voteLayout vote layout
     * @param voteButton vote button
     * @param voteCounter text field showing vote limits
     * @param contest contest
     * @param participant participant
     */
    public void setupVoteButton(View voteLayout, ImageView voteButton, TextView voteCounter, BelsatroContestData contest, BelsatroParticipantData participant) {
        // Returns without touching the button when the button, contest or participant is missing.
        if (voteButton == null || contest == null || participant == null)
            return;

        // A contest that is not running hides the layout on the UI thread and skips all vote
        // counting.
        if (!contest.isRunning()) {
            BelsatroWorkService.runOnUiThread(() -> voteLayout.setVisibility(View.INVISIBLE));
            return;
        }

        // Users who are logged out, or anonymous in a contest without anonymous voting, leave the
        // button in its current state.
        if (!BelsatroSettings.user().isLoggedIn() || (BelsatroSettings.user().isAnonymous() && !contest.getContestConfig().isAnonymousVoting())) {
            return;
        }

        // The counting runs through the work service, and only the final styling is posted back
        // with runOnUiThread.
        BelsatroWorkService.execute(() -> {

            // These are the user's own vote counts for this participant, used for the
            // per-participant limits and the final tint.
            BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();

            int freeVotes = myVotes.getFreeCount();
            int paidVotes = myVotes.getPaidCount();

            boolean canGiveFreeVote = BelsatroVoteService.canGiveFreeVote(contest, participant);
            boolean canGiveStarVote = BelsatroVoteService.canGiveStarVote(contest, participant);

            int freeVoteInContest = contest.getMaxFreeVotesInContest();
            int paidVoteInContest = contest.getMaxPaidVotesInContest();

            int freeVotePerParticipant = contest.getMaxFreeVotesPerParticipant();
            int paidVotePerParticipant = contest.getMaxPaidVotesPerParticipant();

            // A positive contest-wide limit uses the user's total in the contest; otherwise the
            // per-participant limit is used. For example, limit 10 with 3 given leaves 7; with no
            // contest limit, per-participant 3 with 1 given leaves 2.
            int freeNeeded = freeVoteInContest > 0 ? freeVoteInContest - contest.getVoteCountData().getMyVotes().getFreeCount() : freeVotePerParticipant - freeVotes;
            int paidNeeded = paidVoteInContest > 0 ? paidVoteInContest - contest.getVoteCountData().getMyVotes().getPaidCount() : paidVotePerParticipant - paidVotes;

            BelsatroWorkService.runOnUiThread(() -> {
                // The button is enabled first and only the last branch disables it again, so a
                // button disabled for an earlier participant does not stay disabled.
                voteButton.setEnabled(true);
                if (canGiveFreeVote) {
                    // free vote
                    voteCounter.setVisibility(View.VISIBLE);
                    // Both limits negative is treated as unlimited and shows the infinity symbol.
                    if (freeVotePerParticipant < 0 && freeVoteInContest < 0) {
                        voteCounter.setText(R.string.belsatro_infinity_symbol);
                    } else if (freeNeeded > 0 && freeVotePerParticipant != 1) { // No counter when only one vote per participant is allowed
                        // Shows how many free votes remain, for example 7 when 3 of 10
                        // contest-wide votes are used.
                        BelsatroUtil.text(voteCounter).formatNumber(freeNeeded);
                    } else {
                        // No votes left to count, or only one per participant allowed: the counter
                        // stays visible but empty.
                        voteCounter.setText(null);
                    }
                    // Free votes use the primary dark tint, a half-margin elevation and full
                    // alpha.
                    BelsatroUtil.image(voteButton).changeIconTint(ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_primary_dark));
                    BelsatroUtil.view(voteLayout).changeViewElevation(voteLayout.getResources().getDimensionPixelSize(R.dimen.margin_half)).changeViewAlpha(1);
                } else if (canGiveStarVote) {
                    // paid vote available
                    voteCounter.setVisibility(View.VISIBLE);
                    // Same counter rules as the free branch, applied to the paid limits and the
                    // remaining paid votes.
                    if (paidVotePerParticipant < 0 && paidVoteInContest < 0) {
                        voteCounter.setText(R.string.belsatro_infinity_symbol);
                    } else if (paidNeeded > 0 && paidVotePerParticipant != 1) { // No counter when only one vote per participant is allowed
                        BelsatroUtil.text(voteCounter).formatNumber(paidNeeded);
                    } else {
                        voteCounter.setText(null);
                    }
                    // The paid vote style uses the gold tint with the same elevation and alpha as
                    // the free style.
                    BelsatroUtil.image(voteButton).changeIconTint(ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_gold));
                    BelsatroUtil.view(voteLayout).changeViewElevation(voteLayout.getResources().getDimensionPixelSize(R.dimen.margin_half)).changeViewAlpha(1);
                } else {
                    // With no vote possible, the tint still shows gold if the user already paid
                    // for this participant, and dark otherwise.
                    if (paidVotes > 0) {
                        BelsatroUtil.image(voteButton).changeIconTint(ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_gold));
                    } else {
                        BelsatroUtil.image(voteButton).changeIconTint(ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_primary_dark));
                    }
                    voteCounter.setVisibility(View.GONE);
                    // Alpha 0 makes the layout invisible while it still takes up space, and the
                    // button below is disabled so it cannot be tapped.
                    BelsatroUtil.view(voteLayout).changeViewElevation(voteLayout.getResources().getDimensionPixelSize(R.dimen.margin_one)).changeViewAlpha(0);
                    voteButton.setEnabled(false);
                }
            });

        });
    }

    /**
     * Loads the contest with the given key and updates the content
     *
     * @param contestKey key of the contest to load
     */
    public void updateContent(String contestKey) {
        // Logs the contest key before loading.
        QLog.d(TAG, "updateContent: %s", contestKey);
        // Each delivered contest replaces the field and runs updateContent() again, so the UI
        // follows the latest contest data.
        BelsatroSDK.getContest(contestKey)
                .onData(contestData -> {
                    this.contestData = contestData;
                    updateContent();
                }).load();
    }

    /**
     * Updates the UI based on the state of the current contest.
     */
    private void updateContent() {
        // Only a running contest shows the active panel; a null or ended contest falls through to
        // the inactive branch.
        if (contestData != null && contestData.isRunning()) {
            setVotingActive(true);
            // Star voting is shown only when paid votes are allowed; INVISIBLE keeps the star's
            // space so the other buttons do not move.
            if (contestData.isPaidVoteAllowed()) {
                starVoteLayout.setVisibility(VISIBLE);
            } else {
                starVoteLayout.setVisibility(INVISIBLE);
            }
            frontSwipeVoteParticipantContainer.setStarVoteEnabled(contestData.isPaidVoteAllowed());
            // Load content only when not been loaded before
            if (participants == null) {
                // The list is fetched once; later calls reuse it, and only restart after an error
                // loads it again.
                BelsatroSDK.getContestParticipants(contestData.getKey(), null)
                        .setUpdateInterval(TimeUnit.HOURS.toMillis(8))
                        .onData(participants -> {
                            // The loaded list replaces the field, and the cards are filled
                            // starting from the current index.
                            this.participants = participants;
                            updateParticipants();
                        })
                        .onError((errorCode, errorMessage) -> {
                            // The list stays null, so the restart button runs updateContent, which
                            // tries loading again.
                            participants = null;
                            // The error screen reuses the finished state: empty text and a restart
                            // button that retries the load.
                            votingInactiveText.setText("");
                            restartSwipingButton.setVisibility(View.VISIBLE);
                            setVotingActive(false);
                            loadingSpinner.setVisibility(GONE);
                        }).load();
            } else {
                // The list is already loaded, so the current index is redrawn without fetching
                // again.
                updateParticipants();
            }
        } else {
            // An ended contest shows its text and hides restart. A null contest only switches
            // panels and leaves the text as it was.
            if (contestData != null && !contestData.isRunning()) {
                restartSwipingButton.setVisibility(View.GONE);
                votingInactiveText.setText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
            }
            setVotingActive(false);
            loadingSpinner.setVisibility(View.GONE);
        }
    }


    // --------------------------------------------------------------------------
    // UI Listeners
    // --------------------------------------------------------------------------

    /**
     * Button on click listener for restarting the participant swiping
     */
    private final View.OnClickListener restartSwipingButtonOnClickListener = v -> restartSwiping();

    /**
     * Callback listener for the front container choice selection
     * Moves shown participant to the next participant
     * and saves the participant vote
     */
    private final Runnable onChoice = () -> {
        // Without a contest, nothing is voted and the card stays on the same participant.
        if (contestData == null)
            return;

        // The vote is sent for the key stored when the card was loaded. Its callback shows a
        // thank-you toast only when a positive vote count comes back for a participant.
        BelsatroVoteService.getInstance().setVote(contestData.getKey(), currentParticipantKey,
                (contest, participant, voteCount) -> {
                    if (voteCount > 0 && participant != null) {
                        // The image key is read before posting, so the UI lambda only holds a
                        // string.
                        String imageKey = participant.getImageKey();
                        BelsatroWorkService.runOnUiThread(() -> {
                            ImageToast.make(getContext())
                                    .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                                    .setImage(imageKey)
                                    .show();
                        });
                    }
                }, null, true);

        // The card advances right away and does not wait for the vote result.
        nextParticipant();
    };

    /**
     * Callback listener for the front container nope selection
     * Moves shown participant to the next participant
     */
    private final Runnable onNope = this::nextParticipant;

    // Callback listener for the front container star vote selection
    private final Runnable onStarVote = () -> {
        // Returns early when there is no context.
        Context context = getContext();
        if (context == null)
            return;

        // The participant is looked up again by key inside the read transaction, and the notifier
        // is prepared there so it exists before the shop opens.
        BelsatroRealmHelper.read(realm -> {
            BelsatroParticipantData currentParticipant = BelsatroParticipantData.getContestParticipant(realm, currentParticipantKey);
            shopMessageHelper = currentParticipant == null ? null : new ParticipantVoteNotifier(currentParticipant);
            return currentParticipant;

        }).onResult(currentParticipant -> {
            // Returns without opening the shop when the lookup finds no participant.
            if (currentParticipant == null) {
                // Missing participant data
                return;
            }

            // Move to shop view
            OnBelsatroContentClick onContentClick = new OnBelsatroContentClick();
            // Opens shop content for this participant, using the contest's shop key and the "shop"
            // target.
            onContentClick.setData(currentParticipant)
                    .setContestKey(contestData.getKey())
                    .setKey(contestData.getShopKey())
                    .setTarget("shop")
                    .openContent();

        }).runTransactionAsync();

        // Animate front container back to starting position
        Animator returnAnimator = frontSwipeVoteParticipantContainer.getReturnAnimator();
        // A star vote does not advance the index, so the front card is animated back into place.
        if (returnAnimator != null) {
            returnAnimator.start();
        }
    };

    // Vote button on-click listener
    private final View.OnClickListener myChoiceButtonClickListener = v -> {
        // Remove the instructions screen upon clicking either button
        frontSwipeVoteParticipantContainer.hideGuidePanel();
        // hideGuidePanel runs even during an animation, but a second tap cannot start another vote
        // while the card is still moving.
        if (frontSwipeVoteParticipantContainer.animating) {
            return;
        }
        // The first phase runs at twice the animator's duration and tilts the card right. With a
        // 400 by 800 card it moves 200 right and 200 down. Its end action starts a second vote
        // animator after the delay, and that animator runs onChoice when it finishes.
        ViewPropertyAnimator voteAnimator = frontSwipeVoteParticipantContainer.getVoteAnimator();
        voteAnimator.setDuration(voteAnimator.getDuration() * 2)
                .translationX(frontSwipeVoteParticipantContainer.getWidth() / 2.0f)
                .translationY(frontSwipeVoteParticipantContainer.getHeight() / 4.0f)
                .rotation(7.5f)
                .withEndAction(() -> {
                    ViewPropertyAnimator nextVoteAnimator = frontSwipeVoteParticipantContainer.getVoteAnimator();
                    nextVoteAnimator.setStartDelay(START_DELAY);
                    nextVoteAnimator.withEndAction(onChoice);
                    nextVoteAnimator.start();
                });
        voteAnimator.start();
    };

    // Skip button on-click listener
    private final View.OnClickListener skipButtonOnClickListener = v -> {
        // Remove the instructions screen upon clicking either button
        frontSwipeVoteParticipantContainer.hideGuidePanel();
        // Mirrors the vote button: the same guard, with the card tilting left and onNope ending
        // the second phase.
        if (frontSwipeVoteParticipantContainer.animating) {
            return;
        }
        ViewPropertyAnimator nopeAnimator = frontSwipeVoteParticipantContainer.getNopeAnimator();
        // The negative half width moves the card left, for example -200 on a 400 wide card, with a
        // -7.5 degree tilt.
        nopeAnimator.setDuration(nopeAnimator.getDuration() * 2)
                .translationX(-(frontSwipeVoteParticipantContainer.getWidth() / 2.0f))
                .translationY(frontSwipeVoteParticipantContainer.getHeight() / 4.0f)
                .rotation(-7.5f)
                .withEndAction(() -> {
                    ViewPropertyAnimator nextNopeAnimator = frontSwipeVoteParticipantContainer.getNopeAnimator();
                    nextNopeAnimator.setStartDelay(START_DELAY);
                    nextNopeAnimator.withEndAction(onNope);
                    nextNopeAnimator.start();
                });
        nopeAnimator.start();
    };

    // Golden star vote button has been clicked: launch star vote animation
    private final View.OnClickListener starVoteClickListener = v -> {
        // Remove the instructions screen upon clicking either button
        frontSwipeVoteParticipantContainer.hideGuidePanel();
        // Same guard as the other buttons, so star input is ignored while the card is moving.
        if (frontSwipeVoteParticipantContainer.animating) {
            return;
        }
        ViewPropertyAnimator starVoteAnimator = frontSwipeVoteParticipantContainer.getStarVoteAnimator();
        // The card moves straight up by one and a half heights, for example -1200 for an 800 tall
        // card. onStarVote runs after the second phase, and it then brings the card back.
        starVoteAnimator.setDuration(starVoteAnimator.getDuration() * 2)
                .translationX(0)
                .translationY(-frontSwipeVoteParticipantContainer.getHeight() - frontSwipeVoteParticipantContainer.getHeight() / 2.0f)
                .rotation(0)
                .withEndAction(() -> {
                    ViewPropertyAnimator nextStarVoteAnimator = frontSwipeVoteParticipantContainer.getStarVoteAnimator();
                    nextStarVoteAnimator.setStartDelay(START_DELAY);
                    nextStarVoteAnimator.withEndAction(onStarVote);
                    nextStarVoteAnimator.start();
                });
        starVoteAnimator.start();
    };

}

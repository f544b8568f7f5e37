/*
 * Contest screen with a header, a participant list and a submit button. The header shows the image
 * or video, title, text, free-vote renew timer and the user's own images. The list can show a
 * grid, results or a swipe view. onLayoutCreated finds the views, starts the loading phase and
 * calls updateContent. That call reads purchase state and, when a loader exists, pushes the
 * loader's current data into onDataUpdate, registering for later data and errors once.
 * onDataUpdate stores the contest and participants, works out colours, fills the header and the
 * adapter for the selected tab, and ends the loading phase. The contest, contestKey and
 * participants fields are shared by every callback: tab changes, Firebase updates, deletes,
 * submissions and image picks.
 */
package com.belsatro.sdk.activity.contest;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.DeleteContestParticipant;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.contest.ContestParticipantAdapter;
import com.belsatro.sdk.util.view.contest.SwipeVoteView;
import com.belsatro.sdk.util.view.contest.header.ContestParticipantHeader;
import com.belsatro.sdk.util.view.contest.header.ContestTabHeader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.time.CircleTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BelsatroDefaultContestFragment extends ContestSkinFragment implements OnBackListener {

    /**
     * Latest contest handed to onDataUpdate. It is null until data arrives, and submit, back
     * handling and participate all return early while it is null.
     */
    public BelsatroContestData contest;
    /**
     * Resolved in onLayoutCreated from the arguments or saved state. Each data update then
     * overwrites it with the loaded contest's key, or with null when no contest came.
     */
    public String contestKey;
    /**
     * Cleared and refilled on every data update rather than replaced, so it always holds the
     * latest list from the loader.
     */
    public final ArrayList<BelsatroParticipantData> participants = new ArrayList<>();

    //Views
    public ViewGroup swipeContainer;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView participantRecycler;
    public SwipeVoteView swipeVoteView;
    public ContestParticipantHeader participantHeader;
    public final ContestParticipantAdapter participantAdapter = new ContestParticipantAdapter();
    /**
     * Grid column count derived from the item width and minimum item width. When a configuration
     * change yields a different value, the grid is rebuilt.
     */
    public int columnCount;
    public View loadingLayout;
    public ProgressBar loadingSpinner;

    // -- Header views
    public CircleTimer renewTimer;
    public View headerTextLayout;
    public TextView headerTitle;
    public TextView headerText;
    public ProgressBar headerLoaderView;
    public View addImageLayout;
    public RecyclerView myImagesRecycler;
    public ParticipantGridAdapter myImagesAdapter;
    public View myImagesLayout;
    public BelsatroParallaxImageView headerImage;
    public BelsatroVideoView headerVideo;
    // -- Header views


    // -- Submit button
    public View submitLayout;
    public Button submitButton;
    public ProgressBar submitSpinner;
    // -- Submit button

    //Data
    public boolean firebaseConnected = false;
    /**
     * Makes sure the loader's data and error listeners are registered once, although updateContent
     * runs on every tab change, Firebase update and successful delete.
     */
    private boolean loaderListenersAdded = false;
    /**
     * Null means the automatic switch to results for a finished contest has not happened yet. It
     * becomes true on the first pass that shows participants, so the switch happens at most once.
     */
    public Boolean autoResultsShown = null;
    public View pendingVotesLayout;

    /**
     * Pull-to-refresh forces the loader to fetch again. New data then arrives through
     * onDataUpdate.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = this::reloadContest;

    /**
     * Computes columnCount before any view exists, using the settings' context. onLayoutCreated
     * computes it again.
     */
    public BelsatroDefaultContestFragment() {
        Context context = BelsatroSettings.getContext();
        Resources resources = context.getResources();
        columnCount = BelsatroSettings.config().getOptimalColumnCount(context,
                resources.getDimension(R.dimen.belsatro_participant_widget_item_width),
                resources.getDimension(R.dimen.belsatro_participant_widget_item_min_width),
                1f);
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {

        // Request ID 5001 ties this listener to the add-image click below. onDestroy removes it
        // under the same ID.
        BelsatroSettings.image().addImagePickListener(5001, imagePickListener);

        // Key order: without arguments the key is cleared, an argument key is used only if none is
        // set yet, and a saved-state key overrides both. Example: arguments give "a", saved state
        // gives "b", so the key is "b".
        Bundle arguments = getArguments();
        if (arguments == null) {
            this.contestKey = null;
        } else if (this.contestKey == null) {
            this.contestKey = arguments.getString("intent_contest_key");
        }
        if (savedInstanceState != null) {
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        // Without a key there is nothing to load, so the screen finishes before any view is set
        // up.
        if (CTextUtils.isEmpty(contestKey)) {
            finish();
            return;
        }

        participantHeader = new ContestParticipantHeader(view.getContext());
        participantHeader.setTabHeaderSelectionListener(tabSelectionListener);

        refreshLayout = findViewById(R.id.belsatro_participant_widget_swipe_refresh);
        swipeContainer = findViewById(R.id.belsatro_participant_container);
        // The participant recycler is looked up inside the refresh layout, which owns it.
        participantRecycler = refreshLayout.findViewById(R.id.belsatro_participant_widget_recycler);
        refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);
        ViewCompat.setElevation(participantRecycler, 1f);
        participantRecycler.setHasFixedSize(true);
        participantRecycler.setItemViewCacheSize(6);
        // Stable IDs let the adapter keep item views across the frequent notifyDataSetChanged
        // calls in onDataUpdate.
        participantAdapter.setHasStableIds(true);
        participantRecycler.setAdapter(participantAdapter);
        Context context = BelsatroSettings.getContext();
        Resources resources = context.getResources();
        columnCount = BelsatroSettings.config().getOptimalColumnCount(context,
                resources.getDimension(R.dimen.belsatro_participant_widget_item_width),
                resources.getDimension(R.dimen.belsatro_participant_widget_item_min_width),
                1f);
        this.loadingLayout = findViewById(R.id.belsatro_participant_widget_loading_layout);
        loadingSpinner = findViewById(R.id.belsatro_participant_widget_loading_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_black);

        // On this first call the recycler has no layout manager yet, so setupParticipantGrid
        // creates the grid manager.
        setupParticipantGrid();

        //Contest header
        View headerView = LayoutInflater.from(view.getContext()).inflate(R.layout.contest_content_header, null, false);
        headerTextLayout = headerView.findViewById(R.id.gig_header_text_layout);
        // The inflated header has no parent. It reaches the list through participantHeader, which
        // onDataUpdate adds as adapter header at position 0.
        participantHeader.setCustomHeader(headerView);

        renewTimer = headerView.findViewById(R.id.contest_contest_header_renew_circle);
        // The renew timer hides itself when it runs out. updateFreeVoteTimer shows it again when a
        // cooldown is active.
        renewTimer.setOnTimerFinishesListener(() -> {
            renewTimer.setVisibility(View.GONE);
        });

        this.addImageLayout = headerView.findViewById(R.id.gig_content_header_add_image_layout);
        // Uses the same request ID 5001 as the registered pick listener, so the picked image
        // reaches imagePickListener.
        this.addImageLayout.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(5001));
        this.myImagesRecycler = headerView.findViewById(R.id.gig_header_my_images_recycler);
        myImagesRecycler.setHasFixedSize(true);
        myImagesRecycler.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        myImagesLayout = headerView.findViewById(R.id.gig_header_my_images_layout);
        // Stays hidden until a "participate" contest is loaded.
        myImagesLayout.setVisibility(View.GONE);
        ViewGroup headerImageLayout = headerView.findViewById(R.id.gig_header_image_layout);
        headerImage = headerView.findViewById(R.id.gig_header_image);
        headerVideo = headerView.findViewById(R.id.gig_header_video);
        // Header height follows a 16:9 ratio of the view width. The parallax range is half of it
        // with integer division, so a height of 541 gives 270.
        int headerHeight = BelsatroUtil.image(headerImage).setupViewHeight(16.0 / 9.0);
        headerImage.setParallax(headerHeight / 2);
        headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
        headerTitle = headerView.findViewById(R.id.gig_header_title);
        headerText = headerView.findViewById(R.id.gig_header_text);
        headerLoaderView = headerView.findViewById(R.id.gig_header_loading_spinner);

        pendingVotesLayout = headerView.findViewById(R.id.gig_header_pending_votes_button);
        // Opens the pending purchases for this contest. refreshPendingPurchase decides whether the
        // button is visible.
        pendingVotesLayout.setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));

        BelsatroUtil.color().setupSpinnerColor(headerLoaderView, ContextCompat.getColor(view.getContext(), R.color.belsatro_primary));
        //Contest header

        //Submit button
        submitLayout = findViewById(R.id.contest_submit_layout);
        submitButton = findViewById(R.id.contest_submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);
        submitSpinner = findViewById(R.id.contest_submit_spinner);
        BelsatroUtil.color().setupSpinnerColor(submitSpinner, Color.WHITE);
        //Submit button

        startLoadingPhase();

        // Records an open event and a close event for this contest key, bound to this fragment's
        // lifecycle.
        BelsatroAnalytic.event("contest")
                .setAction("open", "close")
                .addData("key", contestKey)
                .startObservingLifecycle(this);

        updateContent();
    }

    /**
     * Submits all pending votes for the loaded contest. The loading overlay and a spinner replace
     * the button text while the request runs. Loader vote listening is switched off until
     * onSubmitResult switches it back on.
     */
    public final void onSubmitClick(final View view) {
        if (contest == null) {
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);

        if (loader != null) {
            loader.setVoteListeningEnabled(false);
        }

        submitButton.setText("");
        submitSpinner.setVisibility(View.VISIBLE);
        submitSpinner.setElevation(10);

        BelsatroVoteService.getInstance().submitPendingVotes(contest, success -> onSubmitResult(view, success));
    }

    /**
     * A null result counts as failure through Boolean.TRUE.equals. Failure shows the "all ratings
     * required" toast and scrolls the list. Both outcomes restore the button text and hide the
     * overlay.
     */
    public final void onSubmitResult(final View view, final Boolean success) {
        submitButton.setText(BelsatroSettings.getString(R.string.belsatro_submit));
        submitSpinner.setVisibility(View.GONE);
        submitSpinner.setElevation(10);

        if (loader != null) {
            loader.setVoteListeningEnabled(true);
        }

        if (Boolean.TRUE.equals(success)) {
            d("onSubmit: success");
            BelsatroWorkService.runOnUiThread(() -> {
                ImageToast.make(view.getContext())
                        .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                        .setImage(contest.getImageChooser())
                        .show();
            });
        } else {
            d("onSubmit: fail");
            Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_submit_rating_all_required_toast), Toast.LENGTH_SHORT).show();
            scrollToPendingVote();
        }

        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = BelsatroSettings.getContext();
        Resources resources = context.getResources();
        // The grid is rebuilt only when the column count changes. Example: rotating from 2 to 3
        // columns triggers setupParticipantGrid, while a change that keeps 2 columns does nothing.
        int newCount = BelsatroSettings.config().getOptimalColumnCount(context,
                resources.getDimension(R.dimen.belsatro_participant_widget_item_width),
                resources.getDimension(R.dimen.belsatro_participant_widget_item_min_width),
                1f);
        if (columnCount != newCount) {
            columnCount = newCount;
            setupParticipantGrid();
        }
    }

    /**
     * Runs on first layout, tab changes, Firebase updates and successful deletes. Purchase
     * visibility is checked on every pass. The loader's current data is pushed synchronously, so
     * the screen renders even before the loader reports anything new.
     */
    @Override
    public final void updateContent(final BelsatroScreenActivity activity, final Bundle data) {
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        // Both purchase checks run as asynchronous Realm reads and update the views in their
        // result callbacks.
        refreshPendingPurchase(contestKey);
        addPurchaseButton(contestKey);

        if (loader != null) {
            onDataUpdate(loader.getContest(), loader.getParticipants());
            if (!loaderListenersAdded) {
                loaderListenersAdded = true;
                loader.addOnDataListener(this::onDataUpdate)
                        .addOnErrorListener(this::onContentLoadFailed);
            }
        }
    }

    /**
     * Stops the adapter's loading state and the refresh indicator, so the screen does not stay in
     * a loading state after an error. The error type and message are not shown to the user.
     */
    public final void onContentLoadFailed(final int errorType, final String errorMessage) {
        participantAdapter.setLoading(false);
        Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_content_download_failed), Toast.LENGTH_SHORT).show();
        participantAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Stores the new data first and returns early if there is no activity, so a later pass still
     * has the latest list. With a null contest the key is cleared before the timer check, and the
     * method returns.
     */
    public final void onDataUpdate(final BelsatroContestData newContest, final List<BelsatroParticipantData> newParticipants) {
        participants.clear();
        participants.addAll(newParticipants);
        refreshLayout.setRefreshing(false);

        this.contest = newContest;
        BelsatroScreenActivity activity = getScreenActivity();
        if (activity == null) {
            return;
        }

        this.contestKey = contest != null ? contest.getKey() : null;
        if (contest == null) {
            w("Contest is null!");
            updateFreeVoteTimer();
            return;
        }
        final BelsatroScreenData screenData = activity.getScreenData();
        final BelsatroStyle contestStyle = contest.getStyle();
        // Colour priority: the screen style is read first and the contest style overrides it. A
        // missing text colour becomes the contrast of the background. The default background -1 is
        // opaque white as an ARGB int.
        Integer textColor = null;
        int backgroundColor = -1;
        if (screenData != null) {
            BelsatroStyle screenStyle = screenData.getStyle();
            if (screenStyle != null) {
                String screenTextColor = screenStyle.getTextColor();
                if (!CTextUtils.isEmpty(screenTextColor)) {
                    textColor = ContestColors.parseColor(screenTextColor);
                }
                String screenBgColor = screenStyle.getBgColor();
                if (!CTextUtils.isEmpty(screenBgColor)) {
                    backgroundColor = BelsatroUtil.color().hexToColor(screenBgColor);
                }
            }
        }
        if (contestStyle != null) {
            String contestBgColor = contestStyle.getBgColor();
            String contestTextColor = contestStyle.getTextColor();
            if (!CTextUtils.isEmpty(contestTextColor)) {
                textColor = ContestColors.parseColor(contestTextColor);
            }
            if (!CTextUtils.isEmpty(contestBgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(contestBgColor);
            }
        }
        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }
        // layout may be null, so the background is set only when it exists.
        if (layout != null) {
            layout.setBackgroundColor(backgroundColor);
        }

        // UI updates
        int loadingColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        int tabHeaderMenuColor = BelsatroUtil.color().adjustAlpha(loadingColor, 0.7f);
        participantHeader.setTabColors(loadingColor, tabHeaderMenuColor);
        // Top spinner color
        BelsatroUtil.color().setupSpinnerColor(headerLoaderView, loadingColor);
        // Header
        headerTextLayout.setBackgroundColor(backgroundColor);
        headerTitle.setTextColor(textColor);
        headerText.setTextColor(textColor);
        // Share data
        BelsatroUtil.share().getShare(contest, navigation -> shareNavigationData(activity, navigation));
        // Firebase
        if (!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            d("Connect to firebase");
            ContestFirebaseConnection.init(this.contest.getKey())
                    .setOnUpdate(this::updateContent)
                    .startConnection(this);
            firebaseConnected = true;
        }
        // My images
        final boolean isContestRunning = contest.isRunning();
        // Besides the timer, this asynchronous read also fills the header title, text, video and
        // image after its transaction.
        updateFreeVoteTimer();
        // "participate" contests get a horizontal list of the user's images. Its adapter is
        // created once, and cleared and filled again on each update. The add-image button shows
        // only while the contest runs.
        if ("participate".equalsIgnoreCase(contest.getContestType())) {
            //My Images
            if (myImagesAdapter == null) {
                myImagesAdapter = new ParticipantGridAdapter(activity);
                myImagesRecycler.setAdapter(myImagesAdapter);
            }
            myImagesAdapter.setLoading(false);
            myImagesAdapter.clear();
            // The user's participants are those whose image is in the user's image list.
            final Set<String> myImageKeys = BelsatroRealmHelper.read(realm -> {
                Set<String> keys = new HashSet<>();
                BelsatroImageList myImages = BelsatroImageList.getImageList(realm, BelsatroSettings.user().getMyUserKey());
                if (myImages != null && myImages.getImages() != null) {
                    for (BelsatroImageData image : myImages.getImages()) {
                        keys.add(image.getKey());
                    }
                }
                return keys;
            }).getData();
            for (BelsatroParticipantData participant : participants) {
                if (myImageKeys != null && myImageKeys.contains(participant.getImageKey())) {
                    myImagesAdapter.add(participant.getKey(), participant);
                }
            }
            myImagesAdapter.notifyDataSetChanged();
            // This method only ever makes the section visible; onLayoutCreated is the only place
            // that hides it. It shows when the contest runs or the user already has entries.
            if (isContestRunning || myImagesAdapter.getRealItemCount() > 0) {
                myImagesLayout.setVisibility(View.VISIBLE);
            }
            // Checks the whole participant list, not only the user's entries.
            myImagesRecycler.setVisibility(participants.isEmpty() ? View.GONE : View.VISIBLE);
            addImageLayout.setVisibility(isContestRunning ? View.VISIBLE : View.GONE);
        }

        participantAdapter.setContestKey(contestKey);
        if (contest == null) {
            participantAdapter.setLoading(false);
            participantAdapter.clear();
            participantAdapter.notifyDataSetChanged();
        } else {
            final boolean votesHidden = contest.isVotesHidden();
            participantHeader.setVisibility(View.VISIBLE);
            participantHeader.showResults(!votesHidden);
            boolean showGrid = !contest.getContestConfig().isGridHidden();
            d("updateContent() isGridHidden: %s", showGrid);
            participantHeader.showGrid(showGrid);
            participantHeader.showSwipe(contest.isRunning() && "swipe".equals(contest.getSkinType()));
            participantAdapter.clearHeaders();
            participantAdapter.addHeader(0, participantHeader);
            // The swipe view is removed on every pass and re-added only while the swipe tab is
            // selected, so it is in the container at most once.
            if (swipeVoteView != null) {
                swipeContainer.removeView(swipeVoteView);
            }
            if (participantHeader.isSwipeSelected()) {
                if (getContext() != null) {
                    if (swipeVoteView == null) {
                        swipeVoteView = new SwipeVoteView(getContext());
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    swipeVoteView.setLayoutParams(params);
                }
                swipeContainer.addView(swipeVoteView);
                if (swipeVoteView != null) {
                    swipeVoteView.updateContent(contest.getKey());
                }
                // While the swipe view shows, the list jumps to the top and pull-to-refresh is
                // off. Any other tab turns pull-to-refresh back on.
                participantRecycler.scrollToPosition(0); //Scroll to top first
                refreshLayout.setEnabled(false);
            } else {
                refreshLayout.setEnabled(true);
            }

            participantAdapter.updateContest(contest);

            if (participantHeader.isShowingParticipants()) {
                if (contest != null) {
                    // For a finished contest with visible votes, the first pass switches to
                    // results and scrolls to position 1, the first item after the header.
                    if (autoResultsShown == null && !contest.isRunning() && !contest.isVotesHidden()) {
                        participantHeader.toggleResults();
                        participantRecycler.smoothScrollToPosition(1);
                    }
                    autoResultsShown = true;
                    participantAdapter.clear();
                    // The limit applies to every tab except the grid. Sort is 0 for the grid, 1
                    // for results and -1 otherwise. Example: a limit of 10 on the results tab with
                    // 25 participants adds indices 0 to 9, while the grid adds all 25.
                    int limitResults = contest != null ? contest.getContestConfig().getLimitResultAmount() : -1;
                    int sort = -1;
                    if (participantHeader.isGridSelected()) {
                        sort = 0;
                    } else if (participantHeader.isResultsSelected()) {
                        sort = 1;
                    }
                    BelsatroVoteService.checkParticipantOrder(contest, participants, sort);
                    for (int i = 0; i < participants.size(); i++) {
                        if (!participantHeader.isGridSelected() && limitResults != -1 && i >= limitResults) {
                            break;
                        }
                        participantAdapter.add(participants.get(i), sort);
                    }
                    if (this.contest != null) {
                        participantAdapter.setNextToken(BelsatroSettings.config().getNextToken(this.contest.getKey()));
                    }
                    participantAdapter.setLoading(false);
                    participantAdapter.notifyDataSetChanged();
                }
            } else {
                participantAdapter.clear();
            }
            participantAdapter.setNextToken(BelsatroSettings.config().getNextToken(this.contest.getKey()));
            participantAdapter.notifyDataSetChanged();
        }
        // The submit bar shows only when the contest's rating config asks for a submit button.
        final BelsatroRatingConfig ratingConfig = contest.getContestConfig().getRating();
        if (ratingConfig != null && ratingConfig.isSubmitButton()) {
            submitLayout.setVisibility(View.VISIBLE);
        } else {
            submitLayout.setVisibility(View.GONE);
        }
        //Done loading
        startContentPhaseWithDelay(400L);
    }

    /**
     * Counts this contest's purchases with status "pending" in a background Realm read. A null
     * result counts as none, which hides the button.
     */
    public final void refreshPendingPurchase(final String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            return realm.where(BelsatroPurchaseData.class)
                    .equalTo("contestKey", contestKey)
                    .equalTo("status", "pending")
                    .count() > 0;
        }).onResult(isVisible -> {
            if (isVisible == null) {
                isVisible = false;
            }
            pendingVotesLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        })
                .runTransactionAsync();
    }

    /**
     * Adds the purchase history button to the toolbar when any purchase for this contest exists,
     * whatever its status. A null or false result adds nothing. It runs on every updateContent
     * pass.
     */
    public final void addPurchaseButton(final String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            return realm.where(BelsatroPurchaseData.class)
                    .equalTo("contestKey", contestKey)
                    .count() > 0;
        }).onResult(isVisible -> {
            if (isVisible == null || !isVisible) {
                return;
            }
            addTopRightButton(BelsatroButtonConfig.create("pending_purchase")
                    .setText(BelsatroSettings.getString(R.string.belsatro_purchase_history))
                    .setHideTextInToolbar(true)
                    .setImageRes(R.drawable.belsatro_ic_purchase_history)
                    .setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey)));
        })
        .runTransactionAsync();
    }

    /**
     * Returns true to consume back and false to let it proceed. Back is consumed only when all
     * ratings are required and votes are still pending. Leave clears the unsent votes for this
     * contest and finishes; cancel only closes the popup. Without an activity it still returns
     * true, but no popup is shown.
     */
    @Override
    public final boolean onBackPressed() {
        d("onBackPressed");
        Context context = getContext();
        if (context == null || contest == null) {
            return false;
        }
        BelsatroRatingConfig ratingConfig = contest.getContestConfig().getRating();
        if (ratingConfig != null && ratingConfig.isAllRatingsRequired()) {
            final Set<String> pendingVotes = BelsatroVoteService.getInstance().getPendingVoteParticipantKeys();
            if (pendingVotes.size() > 0) {
                String description = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_description);
                if (ratingConfig.isAllRatingsRequired()) {
                    description = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_all_required_description);
                }
                BelsatroScreenActivity activity = getScreenActivity();
                if (activity != null) {
                    BelsatroPopupFragment popup = new BelsatroPopupFragment();
                    popup.setTitle(BelsatroSettings.getString(R.string.belsatro_warning));
                    popup.setDescription(description);
                    popup.setOkButtonText(BelsatroSettings.getString(R.string.belsatro_leave));
                    popup.setCloseButtonText(BelsatroSettings.getString(R.string.belsatro_cancel));
                    popup.setOnPositiveClick(() -> {
                        BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
                        finish();
                    });
                    popup.setOnNegativeClick(popup::closePopup);
                    popup.showPopup(activity);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onUpClick() {
        d("onUpClick");
        return onBackPressed();
    }

    @Override
    public final void onDestroy() {
        BelsatroSettings.image().removeImagePickListener(5001, imagePickListener);
        if (contest != null) {
            BelsatroRatingConfig ratingConfig = contest.getContestConfig().getRating();
            if (ratingConfig != null && ratingConfig.isAllRatingsRequired()) {
                BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
                d("Clear unsent pending votes");
            }
        }
        super.onDestroy();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 13:
                if (!isActivityOnTop()) {
                    return super.handleMessage(msg);
                }
                String participantKey = (String) msg.obj;
                // Content re-renders only when the delete succeeds.
                new DeleteContestParticipant(participantKey) {
                    @Override
                    public void onAfterRequest(boolean deleteSuccess) {
                        if (deleteSuccess) {
                            updateContent();
                        }
                    }
                }.runRequest();
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * A tab change re-runs the whole data pass, so the adapter is rebuilt for the newly selected
     * tab before the header refreshes.
     */
    public final ContestTabHeader.SelectionListener tabSelectionListener = (selectedIndex) -> {
        updateContent();
        participantHeader.update();
    };

    /**
     * With an existing grid manager it keeps the first visible position and applies the new column
     * count. Otherwise it creates the manager from the adapter. The accessibility delegate removes
     * collection info from the recycler's node.
     */
    public final void setupParticipantGrid() {
        int position = 0;
        GridLayoutManager manager = (GridLayoutManager) participantRecycler.getLayoutManager();
        if (manager != null) {
            position = manager.findFirstVisibleItemPosition();
        } else {
            manager = participantAdapter.getGridLayoutManager(getContext(), columnCount);
            participantRecycler.setLayoutManager(manager);
        }
        participantAdapter.setColumnCount(columnCount);
        participantRecycler.scrollToPosition(position);
        participantAdapter.notifyDataSetChanged();
        participantRecycler.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(participantRecycler) {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCollectionInfo(null);
            }
        });
    }

    /**
     * Finds the first adapter item whose key is not among the pending-vote keys. Past the first
     * visible row, the target moves up to 3 items further within bounds. Example: 10 items, first
     * visible 2, match at 8; 8+3 and 8+2 fall outside, so the target is 9. Event 56 is dispatched
     * 200 ms after the scroll starts.
     */
    public final void scrollToPendingVote() {
        final Set<String> participants = BelsatroVoteService.getInstance().getPendingVoteParticipantKeys();
        int scrollTarget = -1;
        RecyclerView.LayoutManager layoutManager = participantRecycler.getLayoutManager();
        int first = layoutManager instanceof LinearLayoutManager ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
        for (int i = 0; i < participantAdapter.getRealItemCount(); i++) {
            BelsatroParticipantData participant = participantAdapter.getItem(i);
            if (participant == null) {
                continue;
            }
            if (!participants.contains(participant.getKey())) {
                scrollTarget = i;
                if (scrollTarget > first) {
                    if ((scrollTarget + 3) < participantAdapter.getRealItemCount()) {
                        scrollTarget += 3;
                    } else if ((scrollTarget + 2) < participantAdapter.getRealItemCount()) {
                        scrollTarget += 2;
                    } else if ((scrollTarget + 1) < participantAdapter.getRealItemCount()) {
                        scrollTarget += 1;
                    }
                }
                break;
            }
        }

        if (scrollTarget != -1) {
            participantRecycler.smoothScrollToPosition(scrollTarget);
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                BelsatroEventService.getInstance().dispatchEvent(56);
            }, 200L);
        }
    }

    public final void reloadContest() {
        // Without a loader nothing reloads, and the refresh indicator is not stopped here.
        if (loader != null) {
            loader.forceUpdate();
        }
    }

    /**
     * A picked image switches the user's list into uploading and starts participation. Cancel or a
     * failed upload clears that state. Multiple picks are ignored.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePickCanceled() {
            setUploading(false);
        }

        @Override
        public void onImagePicked(String imageLocalPath) {
            setUploading(true);
            participate(imageLocalPath);
        }

        @Override
        public void onMultipleImagesPicked(String[] imageLocalPaths) {
        }

        @Override
        public void onImageUploadStarted() {
            setUploading(true);
        }

        @Override
        public void onImageUploadFailed() {
            setUploading(false);
        }
    };

    /**
     * Needs a loaded contest and a key. Upload state is cleared on both success and error, and
     * success reloads the contest with its new participant.
     */
    public final void participate(String url) {
        if (contest == null || this.contestKey == null) {
            return;
        }
        // The request is sent with the key and the local path of the picked image. Success reloads
        // the contest so the new entry appears through onDataUpdate.
        new ParticipateContest(this.contestKey, url).setOnSuccessListener(() -> {
            setUploading(false);
            reloadContest();
        }).setOnErrorListener(errorCode -> {
            setUploading(false);
            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_LONG).show();
        }).runRequest();
    }

    /**
     * Posted to the UI thread because it is called from pick and request callbacks. It only acts
     * once myImagesAdapter exists, which happens for "participate" contests. Position 0 holds the
     * upload placeholder, and the list is forced visible while uploading.
     */
    public final void setUploading(boolean isUploading) {
            BelsatroWorkService.runOnUiThread(() -> {
                if (myImagesAdapter != null) {
                    d("toggle uploading[%s]", isUploading);
                    myImagesAdapter.setLoading(0, isUploading, true);
                    myImagesAdapter.notifyDataSetChanged();
                    if (isUploading) {
                        myImagesRecycler.setVisibility(View.VISIBLE);
                    }
                }
                d("Uploading");
            });
    }

    public final void updateFreeVoteTimer() {
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }
        // The read returns whether a free vote is possible and when the cooldown ends. A null
        // result counts as no free vote and a cooldown of -1, which hides the timer.
        BelsatroRealmHelper.read(realm -> {
            return new Pair<>(BelsatroVoteService.canGiveFreeVote(contest, null, realm),
                    BelsatroVoteService.getCooldownEndTime(realm, contestKey,null));
        }).onResult(result -> {
            boolean canFreeVote;
            long freeVoteCooldown;
            if (result != null) {
                canFreeVote = result.first;
                freeVoteCooldown = result.second;
            } else {
                canFreeVote = false;
                freeVoteCooldown = -1;
            }

            // The timer is hidden when there is no contest, renewal is off, the contest allows no
            // free votes, or a free vote is available now.
            if (contest == null || !contest.isRenewEnabled() || contest.getContestConfig().getFree().getMaxContest() <= 0 || canFreeVote) {
                renewTimer.setVisibility(View.GONE);
                return;
            }

            BelsatroRenewFreeVote renewConfig = contest.getContestConfig().getRenewFreeVote();
            long timerMillis = 0;
            if (renewConfig != null) {
                // A positive cooldown is used as given. Otherwise the duration comes from the days
                // between renewals: 1 day gives 86,400,000 ms, and with no renew config it stays
                // 0.
                timerMillis = renewConfig.getCooldown();
                if (timerMillis <= 0) {
                    timerMillis = TimeUnit.DAYS.toMillis(renewConfig.getDaysBetween());
                }
            }
            if (freeVoteCooldown >= 0) {
                renewTimer.startTimer(freeVoteCooldown, timerMillis);
                renewTimer.setVisibility(View.VISIBLE);
            } else {
                renewTimer.setVisibility(View.GONE);
            }
        })
        .onAfterTransaction(ran -> {
            // Reads the contest field when the callback runs, so it uses the latest contest.
            // Without a contest the header stays untouched.
            final ImageIdentifierInterface imageData = contest;
            if (imageData == null) {
                return;
            }
            final ImageChooser imageChooser = imageData.getImageChooser();
            final String text = contest.getText();

            String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
            String normalFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
            final BelsatroStyle style = contest.getStyle();
            // A style font key replaces both the bold and the normal font. Otherwise the app's
            // bold and normal fonts apply.
            if (style !=null && !CTextUtils.isEmpty(style.getFontKey())) {
                boldFont = style.getFontKey();
                normalFont = boldFont;
            }
            BelsatroUtil.text(headerTitle).html(contest.getTitle()).setFont(boldFont);
            BelsatroUtil.text(headerText).html(text).setFont(normalFont).linkify().setVisibility(CTextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            final BelsatroVideoData headerVideoData = contest.getVideo();
            boolean isVideo = BelsatroVideoData.isVideo(headerVideoData);
            headerVideo.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            if (isVideo) {
                headerVideo.setVideoData(headerVideoData);
            }

            // The header spinner hides once the chooser's image has been downloaded into
            // headerImage.
            imageChooser.setImageServiceListener((keyToDownloadedImage, bitmap, count) -> {
                headerLoaderView.setVisibility(View.GONE);
            });
            imageChooser.to(headerImage);
        }).runTransactionAsync();
    }


    @Override
    public final void setupShare(final BelsatroBaseActivity activity, final BelsatroNavigationData navigation) {
        // Sharing is controlled by a boolean resource. When it is off, the base share setup never
        // runs.
        if (!BelsatroSettings.getBoolean(R.bool.belsatro_contest_share_enabled)) {
            d("Contest share disabled");
            return;
        }
        super.setupShare(activity, navigation);
    }
}

/*
 * Runs a shop screen that lists vote packages in a grid and shows a header above them, either a
 * participant header or an article header. onLayoutCreated wires the views, the adapter and the
 * listeners, and updateContent then calls loadShop. loadShop starts the shop load and the contest
 * load separately. Their callbacks, onShopData and onContestData, fill the shared fields shopData,
 * contestData and participant, and hasRequiredData decides when the header may be filled.
 * onShopData asks shopManager for packages, and populatePackages rebuilds the adapter rows from
 * them. A selection enables the buy button, onBuyClicked locks the selection and calls
 * shopManager.buyVotes, and purchaseListener either finishes the screen or unlocks it again.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The header holders are inner classes that read this fragment's fields directly, so a change to
 * these fields is seen by the next update() call.
 */
public class BelsatroMultiItemShopFragment extends BaseShopFragment {

    //// Data holders

    @Nullable public BelsatroParticipantData participant;
    /**
     * Besides feeding the header and the button text, it supplies a fallback shop key to loadShop
     * when the fragment arguments carry none.
     */
    @Nullable public BelsatroContestData contestData;
    /**
     * Only onShopData sets it, and only with a non-null value. onConfigurationChanged rebuilds the
     * header only once it is set.
     */
    @Nullable public BelsatroShopData shopData;


    //// View & adapter

    public ShopPackageAdapter adapter;
    /**
     * A swipe calls loadShop(0). The refreshing indicator is turned off on shop data, on a shop
     * load error, or when no shop key can be found.
     */
    public SwipeRefreshLayout refreshLayout;

    // Recycler view
    public RecyclerView recyclerView;
    /**
     * Created in code and registered with the adapter as the header row at position 0. It holds
     * the header view in portrait.
     */
    public FrameLayout headerContainer;
    /**
     * Comes from the inflated layout and holds the header view in landscape, while headerContainer
     * is hidden.
     */
    public ViewGroup landscapeHeaderContainer;

    // Bottom buttons
    public Button buyButton;
    /**
     * Made visible when a shop load starts and hidden only in populatePackages.
     */
    public ProgressBar loadingSpinner;
    /**
     * Visible while a purchase is running. purchaseListener hides it, and so does
     * onPackageSelected when the selection is cleared.
     */
    public ProgressBar buttonSpinner;

    /**
     * Created once, in the first updateHeader call. Its type is chosen from that first shop data
     * and is not replaced when later shop data differs.
     */
    @Nullable public UpdateableViewHolder headerHolder;

    //// Loads contest and participant data
    public ContestDataLoader contestLoader;

    /**
     * Drives the header texts and the wildcard formatting of the buy button. onBuyClicked reads
     * the adapter's selection instead of this field.
     */
    @Nullable public BelsatroShopPackage selectedPackage;

    /**
     * Starts as undefined, so the first configuration change with a defined orientation is treated
     * as an orientation change.
     */
    public int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set by onConfigurationChanged and left at NO_POSITION during the first setup, so the
     * updateColumnCount call in onLayoutCreated does not scroll.
     */
    public int firstVisiblePosition = RecyclerView.NO_POSITION;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment_multi_item;
    }

    /**
     * Moves the header between the portrait and landscape containers and recomputes the column
     * count. It only does this when the orientation actually changed and shop data has arrived.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout manager may not be a GridLayoutManager yet, for example before
        // updateColumnCount has installed one, and then no position is kept.
        GridLayoutManager gridLayoutManager = recyclerView.getLayoutManager() instanceof GridLayoutManager ? (GridLayoutManager) recyclerView.getLayoutManager() : null;
        // Kept so that updateColumnCount can scroll back to it after the columns change. It is used
        // only when it lies inside the adapter's real item count.
        firstVisiblePosition = gridLayoutManager != null ? gridLayoutManager.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;

        // Any other configuration change only records the scroll position. The header and the
        // columns are left as they are.
        if (lastOrientation != newConfig.orientation) {
            if (shopData != null) {
                // Update header view: orientation change (landscape ...)
                updateHeader(shopData);
                if (hasRequiredData()) {
                    // Keeps the last non-null element the selected set yields. A null or empty set
                    // gives null, which blanks the header's vote count for the selected package.
                    Set<BelsatroShopPackage> selectedSet = adapter.getSelected();
                    BelsatroShopPackage selected = null;
                    if (selectedSet != null) {
                        for (BelsatroShopPackage belsatroShopPackage : selectedSet) {
                            if (belsatroShopPackage != null) {
                                selected = belsatroShopPackage;
                            }
                        }
                    }
                    selectedPackage = selected;
                    // The null check here is redundant, because hasRequiredData already returned
                    // false when headerHolder is null.
                    if (headerHolder != null) {
                        headerHolder.update();
                    }
                }

                //column count changes
                updateColumnCount();
                // A full refresh is needed because both the column spans and the header row's
                // contents may have changed.
                adapter.notifyDataSetChanged();
            }
        }
        // Recorded even when shopData is still null, so the next call compares against the current
        // orientation.
        lastOrientation = newConfig.orientation;
    }

    /**
     * Runs once the layout is inflated. The order matters: views and the adapter must exist before
     * the listeners that use them are attached, and updateColumnCount is called last so that it
     * finds the adapter.
     */
    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.belsatro_shop_fragment_multi_item_swipe_refresh);

        /*
           1. Initialize
         */if (shopManager == null) {
            // Returns before any view is looked up, so every view and adapter field stays null.
            e("Unable to open shop, ShopManager is null");
            finish();
            return;
        }

        Context context = view.getContext();
        // Registers purchaseListener under the shop key from the arguments. That key may be null
        // here, because the fallback from contestData only happens later, in loadShop.
        shopManager.setShopPurchaseListener(getArguments() != null ? getArguments().getString("intent_belsatro_key", null) : null, purchaseListener);

        // Find views
        recyclerView = view.findViewById(R.id.belsatro_purchase_recycler);

        loadingSpinner = view.findViewById(R.id.belsatro_purchase_fragment_package_loading_spinner);

        buyButton = view.findViewById(R.id.belsatro_purchase_button);
        buttonSpinner = view.findViewById(R.id.belsatro_purchase_button_spinner);

        refreshLayout.setOnRefreshListener(refreshListener);

        /*
            2. Create the adapter for RecyclerView
         */
        recyclerView.setHasFixedSize(true);
        adapter = new ShopPackageAdapter();
        recyclerView.setAdapter(adapter);

        /*
            2.1 Create separate ViewGroup for header
         */
        headerContainer = new FrameLayout(context);
        // Width fills the list row and height wraps the header view. updateHeader sets the header
        // view's own size.
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        landscapeHeaderContainer = view.findViewById(R.id.belsatro_shop_fragment_header_container_landscape);

        // The initial container visibility matches what updateHeader chooses, so the right
        // container shows before any shop data arrives.
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            headerContainer.setVisibility(View.GONE);
            landscapeHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            headerContainer.setVisibility(View.VISIBLE);
            landscapeHeaderContainer.setVisibility(View.GONE);
        }

        //give to adapter
        adapter.addHeader(0, headerContainer);

        // 3. Listen package selections from list (adapter)
        adapter.setSelectListener(this::onPackageSelected);

        // 4. Buy listener
        buyButton.setOnClickListener(this::onBuyClicked);

        // * Make analytics about opening and closing of the shop
        Bundle bundle = getArguments();
        // The analytics event is sent only when the shop key is non-empty. The contest and
        // participant keys may be null. The event is tied to this fragment's lifecycle through the
        // "open" and "close" actions.
        if (bundle != null) {
            String shopKey = bundle.getString("intent_belsatro_key", null);
            if (CTextUtils.isEmpty(shopKey)) {
                w("Unable to make analytics, ShopData is null");
            } else {
                String contestKey = bundle.getString("intent_contest_key", null);
                String participantKey = bundle.getString("intent_participant_key", null);
                BelsatroAnalytic.event("shop")
                        .setAction("open", "close")
                        .addData("contest", contestKey)
                        .addData("participant", participantKey)
                        .addData("key", shopKey)
                        .startObservingLifecycle(this);
            }
        }
        // Installs the GridLayoutManager on the first call. Nothing else in this fragment creates
        // one.
        updateColumnCount();
    }

    /**
     * Chooses the grid column count for the current orientation. In landscape, 0.5 is passed as
     * the width fraction instead of 1. The row width and minimum width come from dimension
     * resources.
     */
    public final void updateColumnCount() {
        Context context = getContext();
        if (context == null) return;
        Resources resources = context.getResources();

        float widthPercentage = 1f;

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthPercentage = 0.5f;
        }

        int columns = BelsatroSettings.config().getOptimalColumnCount(context, resources.getDimension(R.dimen.belsatro_purchase_product_row_width), resources.getDimension(R.dimen.belsatro_purchase_product_row_min_width), widthPercentage);

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        GridLayoutManager gm = lm instanceof GridLayoutManager ? (GridLayoutManager) lm : null;

        // A manager is created only when none is installed. Later calls keep the existing manager
        // and only pass the new count to the adapter.
        if (gm == null) {
            gm = adapter.getGridLayoutManager(context, columns);
            recyclerView.setLayoutManager(gm);
        }
        adapter.setColumnCount(columns);
        d("Column count = " + columns);

        // Scrolls only to a position that exists among the adapter's real items. For example, with
        // 8 items, a saved position of 8 or NO_POSITION (-1) is ignored.
        if (firstVisiblePosition >= 0 && firstVisiblePosition < adapter.getRealItemCount()) {
            recyclerView.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * Receives purchase results for the key registered in onLayoutCreated. It undoes the locking
     * that onBuyClicked applies.
     */
    public final ShopPurchaseListener purchaseListener = new ShopPurchaseListener() {
        @Override
        public void onPurchaseSuccess(BelsatroPurchaseData purchaseData) {
            buttonSpinner.setVisibility(View.GONE);
            // On success the shop screen is closed.
            finish();
        }

        @Override
        public void onPurchaseError(BelsatroPurchaseData purchaseData, int error, String message) {
            // On error the button and the selection become usable again and the selection is kept,
            // so the user can retry at once.
            buttonSpinner.setVisibility(View.GONE);
            buyButton.setEnabled(true);
            adapter.selectionLocked = false;
        }
    };

    /**
     * Starts loading the shop.
     */
    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, Bundle bundle) {
        // -1 leaves the helper's own update interval in place, because loadShop passes only
        // non-negative values to setUpdateInterval.
        loadShop(-1);
    }

    /**
     * Starts two independent loads: the shop itself through the SDK helper, and the contest with
     * its participant through ContestDataLoader. Their callbacks can arrive in either order, which
     * is why both onShopData and onContestData check hasRequiredData before updating the header.
     */
    public final void loadShop(long updateInterval) {
        FragmentActivity activity = getActivity();
        Bundle bundle = getArguments();
        if (activity == null || bundle == null)
            return;

        d("open Shop[%s]", getArguments() == null ? null : getArguments().getString("intent_belsatro_key", null));
        String shopKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key", null);
        // The contest's shop key is used only when the arguments give none. contestData exists
        // only after an earlier contest load, for example on a swipe refresh.
        if (CTextUtils.isEmpty(shopKey) && contestData != null) {
            shopKey = contestData.getShopKey();
        }
        // Without a shop key, neither the shop load nor the contest load starts.
        if (CTextUtils.isEmpty(shopKey)) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        // Shop data goes to onShopData. On error only the refresh indicator is stopped.
        BelsatroSdkHelper helper = BelsatroSDK.shop().shopHelper(
                shopKey
        ).onData(
                this::onShopData
        ).onError((errorCode, message) ->
                refreshLayout.setRefreshing(false)
        );

        // A swipe refresh passes 0 and updateContent passes -1, so only the refresh sets an
        // interval.
        if (updateInterval >= 0)
            helper.setUpdateInterval(updateInterval);

        helper.load();
        String contestKey = bundle.getString("intent_contest_key", null);
        String participantKey = bundle.getString("intent_participant_key", null);

        // The loader is built once, with the keys read on the first call, and reused on later
        // refreshes.
        if (contestLoader == null) {
            contestLoader = ContestDataLoader
                    .init(activity, contestKey)
                    .setSingleParticipantKey(participantKey)
                    .setNeedsActiveData(false)
                    .setNeedsFirebaseConnection(false)
                    .addOnDataListener(this::onContestData)
                    .addOnErrorListener((code, message) -> {
                        // Clearing both fields makes hasRequiredData false for a participant
                        // header until a later load succeeds.
                        contestData = null;
                        participant = null;
                    });
        }
        contestLoader.load();
    }

    /**
     * Stores the loaded contest and the first participant, and shares them with the adapter for
     * its rows. The header is refreshed here only if onShopData has already created it.
     */
    public final void onContestData(@Nullable BelsatroContestData contestData, List<BelsatroParticipantData> participants) {
        this.contestData = contestData;
        this.participant = participants.get(0);

        adapter.contestData = this.contestData;
        adapter.participantData = this.participant;

        if (headerHolder != null && hasRequiredData()) {
            Set<BelsatroShopPackage> selectedSet = this.adapter.getSelected();
            BelsatroShopPackage selected = null;
            if (selectedSet != null) {
                for (BelsatroShopPackage belsatroShopPackage : selectedSet) {
                    if (belsatroShopPackage != null) {
                        selected = belsatroShopPackage;
                    }
                }
            }

            selectedPackage = selected;
            if (headerHolder != null) {
                headerHolder.update();
            }

            // Position 0 is the header row holding headerContainer.
            this.adapter.notifyItemChanged(0);
        }

        if (this.contestData != null && this.contestData.isRenewEnabled()) {
            // Inserts a single row of type "TYPE_OUT_OF_FREE_VOTES" at position 1, just below the
            // header, when the contest allows renewing votes.
            adapter.add(1, "TYPE_OUT_OF_FREE_VOTES", null, 1);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies newly loaded shop data: it sets the button text, builds or moves the header, and
     * then requests the packages. A null value is ignored apart from stopping the refresh
     * indicator.
     */
    public final void onShopData(@Nullable BelsatroShopData shopData) {
        refreshLayout.setRefreshing(false);
        if (shopData != null) {
            this.shopData = shopData;
            // Button text may contain wildcards, see ShopWildCardFormatter
            BelsatroSimpleButtonData okButtonData = this.shopData.getOkButton();

            String buttonText = okButtonData != null ? okButtonData.getText() : null;
            if (CTextUtils.isEmpty(buttonText)) {
                buttonText = BelsatroSettings.getString(R.string.belsatro_buy);
            }

            // Wildcards are resolved with the package, contest and participant as they are at this
            // moment. This method is the only place the button text is set.
            buyButton.setText(new ShopWildCardFormatter(shopData, selectedPackage)
                    .setContestData(contestData)
                    .setParticipant(participant).format(buttonText));

            this.adapter.shopData = shopData;
            // The first call creates headerHolder, which hasRequiredData needs before it can
            // return true.
            updateHeader(shopData);

            if (hasRequiredData()) {
                Set<BelsatroShopPackage> selectedSet = this.adapter.getSelected();
                BelsatroShopPackage selected = null;
                if (selectedSet != null) {
                    for (BelsatroShopPackage belsatroShopPackage : selectedSet) {
                        if (belsatroShopPackage != null) {
                            selected = belsatroShopPackage;
                        }
                    }
                }

                selectedPackage = selected;
                if (headerHolder != null) {
                    headerHolder.update();
                }
            }


            // Ask package data for this shop
            if (shopManager != null) {
                // Packages arrive through populatePackages, which fills the adapter.
                shopManager.loadPackages(shopData, this::populatePackages); // After this our Adapter has data
            }
        }
    }

    /**
     * Rebuilds every adapter row from a fresh package list. The header must be added again because
     * clear() removes it with the other rows.
     */
    public final void populatePackages(List<BelsatroShopPackage> packages) {
        adapter.clear();
        adapter.addHeader(0, headerContainer);

        if (this.contestData != null && this.contestData.isRenewEnabled()) {
            adapter.add(1, "TYPE_OUT_OF_FREE_VOTES", null, 1);
        }
        //sort
        Collections.sort(packages, (a,b) -> Long.compare(a.getPrice(), b.getPrice()));
        // Packages are visited in ascending price order. The base package is the one with the
        // highest price per vote. For example, given (price 100, 10 votes) and (300, 50 votes):
        // the first becomes the base because baseVoteCount is 0, at 10 per vote, and the second,
        // at 6 per vote, does not replace it.
        for (int i = 0; i < packages.size(); i++) {
            BelsatroShopPackage item = packages.get(i);
            // Remember the package with the highest price per vote
            double pricePerVote = (double) item.getPrice() / item.getVoteCount();
            long baseVoteCount = adapter.baseVoteCount;
            // A package with 0 votes gives an infinite price per vote and becomes the base with
            // baseVoteCount 0. The next package then replaces it through the first condition.
            if (baseVoteCount == 0L || pricePerVote > (double) adapter.basePrice / baseVoteCount) {
                adapter.basePrice = item.getPrice();
                adapter.baseVoteCount = item.getVoteCount();
            }
            // Rows are keyed by the package key. onPackageSelected later resolves a selection
            // through getItemForID.
            adapter.add(item.getKey(), item);
        }

        // This is the only place the loading spinner is hidden, so it stays visible if packages
        // never arrive.
        loadingSpinner.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Places the header view in the container that matches the current orientation, creating the
     * holder on the first call.
     */
    public final void updateHeader(@NonNull BelsatroShopData shopData) {
        Context context = getContext();
        if (context == null) return;
        // The view is detached from both containers first, because Android throws an
        // IllegalStateException when adding a view that still has a parent.
        if (headerHolder != null) {
            headerContainer.removeView(headerHolder.itemView);
            landscapeHeaderContainer.removeView(headerHolder.itemView);
        }

        // The article header is chosen only for shops of type "vote" that carry an article.
        boolean articleAvailable = shopData.getArticle() != null && "vote".equals(shopData.getShopType());
        int orientation = context.getResources().getConfiguration().orientation;

        if (headerHolder == null) {
            if (articleAvailable) {
                headerHolder = new ArticleHeaderVH(LayoutInflater.from(context).inflate(R.layout.shop_header_article, null, false));
            } else {
                headerHolder = new ParticipantHeaderVH(LayoutInflater.from(context).inflate(R.layout.shop_header_participant, null, false));
            }
        }
        /*
           Participant header in portrait gets its height from the window width
         */
        if (articleAvailable || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // An article header, or any header in landscape, fills its container.
            headerHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            int width = BelsatroUtil.view().getWindowWidth(context);
            // For example, a window width of 1080 px gives a height of 1080 / 1.44 = 750 px.
            headerHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (width / ParticipantHeaderVH.ASPECT_RATIO)));
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Index 0 puts the header before any other child of the container.
            landscapeHeaderContainer.addView(headerHolder.itemView, 0);
            headerContainer.setVisibility(View.GONE);
            landscapeHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            headerContainer.addView(headerHolder.itemView, 0);
            landscapeHeaderContainer.setVisibility(View.GONE);
            headerContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Readiness depends on the header type. ParticipantHeaderVH counts as ready
     * only once both participant and contestData are set. ArticleHeaderVH, which needs neither,
     * counts as ready whether or not they are set.
     */
    public final boolean hasRequiredData() {
        // Also false before updateHeader has created a holder and before shop data has been
        // stored.
        return headerHolder != null
                && (this.shopData != null)
                && (this.participant != null || !headerHolder.needsParticipantData())
                && (this.contestData != null || !headerHolder.needsContestData());
    }

    /**
     * Records a selection change from the adapter and enables the buy button only when the id
     * resolves to a package. Nothing changes while a purchase has the selection locked. It returns
     * false in every case.
     */
    public final boolean onPackageSelected(boolean isSelected, long id) {
        if (adapter.selectionLocked)
            return false;

        if (isSelected) {
            // getItemForID may return null, which leaves the buy button disabled.
            selectedPackage = adapter.getItemForID(id);
        } else {
            selectedPackage = null;
        }

        if (selectedPackage != null) {
            buyButton.setEnabled(true);
        } else {
            // Also hides the purchase spinner when the selection is cleared.
            buttonSpinner.setVisibility(View.GONE);
            buyButton.setEnabled(false);
        }

        // The article header never asks for this, so only the participant header reacts to
        // selection changes.
        if (headerHolder != null && hasRequiredData() && headerHolder.shouldBeUpdatedOnPackageSelection()) {
            // Header texts depend on the selected package
            headerHolder.update();
        }

        return false;
    }

    /**
     * A swipe passes 0, which loadShop hands to the helper as its update interval.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShop(0);


    /**
     * Buys the package currently selected in the adapter. It acts only when the activity, the shop
     * data, a selection and the participant are all present, and otherwise does nothing. The
     * activity is cast to BelsatroBaseActivity, which buyVotes receives.
     */
    public final void onBuyClicked(View view) {
        Set<BelsatroShopPackage> selectedSet = adapter.getSelected();
        BelsatroShopPackage selected = null;
        if (selectedSet != null) {
            for (BelsatroShopPackage belsatroShopPackage : selectedSet) {
                if (belsatroShopPackage != null) {
                    selected = belsatroShopPackage;
                }
            }
        }

        BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();

        if (activity != null && shopData != null && selected != null && this.participant != null) {
            // The button, the spinner and the selection lock stay in this state until
            // purchaseListener reports a result.
            buyButton.setEnabled(false);
            buttonSpinner.setVisibility(View.VISIBLE);
            adapter.selectionLocked = true;

            if (this.participant != null && shopManager != null) {
                // The outcome comes back through purchaseListener, registered with shopManager in
                // onLayoutCreated.
                shopManager.buyVotes(activity, contestData, this.participant, shopData, selected);
            } else {
                w("Unknown purchase action, no participant given");
                Toast.makeText(getActivity(), "Unknown purchase action", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * The fragment relies on this contract: hasRequiredData reads the two needs flags, and
     * onPackageSelected reads the selection flag before calling update().
     */
    public abstract static class UpdateableViewHolder extends RecyclerView.ViewHolder {
        public UpdateableViewHolder(View v) {
            super(v);
        }

        public abstract void update();

        public abstract boolean needsParticipantData();

        public abstract boolean needsContestData();

        public abstract boolean shouldBeUpdatedOnPackageSelection();
    }

    /**
     * Shows the participant's image, their free and paid vote counts, and the vote count of the
     * selected package. Its title and description are shop templates formatted with wildcards. As
     * an inner class it reads the fragment's participant, shopData, contestData and
     * selectedPackage directly.
     */
    public class ParticipantHeaderVH extends UpdateableViewHolder {

        /**
         * Width divided by height. updateHeader uses it to size this header in portrait.
         */
        static final float ASPECT_RATIO = 1.44f;

        final ViewGroup loadingSpinnerLayout;
        final BelsatroParallaxImageView participantImageView;
        final ImageView myChoiceIconImageView;
        final BelsatroVoteCountStar greenVoteCountStar;
        final BelsatroVoteCountStar goldVoteCountStar;
        final BelsatroVoteCountStar goldVoteGetCountStar;
        final TextView titleTextView;
        final TextView descriptionTextView;

        public ParticipantHeaderVH(View itemView){
            super(itemView);
            loadingSpinnerLayout = itemView.findViewById(R.id.shop_header_participant_loading_spinner_layout);
            participantImageView = itemView.findViewById(R.id.shop_header_participant_image_parallax);
            myChoiceIconImageView = itemView.findViewById(R.id.shop_header_participant_my_choice_icon);
            greenVoteCountStar = itemView.findViewById(R.id.shop_header_participant_green_vote_count_star);
            goldVoteCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_count_star);
            goldVoteGetCountStar = itemView.findViewById(R.id.shop_header_participant_gold_vote_get_count_star);
            titleTextView = itemView.findViewById(R.id.shop_header_participant_title);
            descriptionTextView = itemView.findViewById(R.id.shop_header_participant_description);

            // The parallax image is offset by the toolbar height.
            participantImageView.setParallaxTopOffset(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
            // The loading overlay stays until the first update() call, which always hides it.
            setParticipantIsLoading(true);
        }

        private void setParticipantIsLoading(boolean loading){
            loadingSpinnerLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        @Override
        public void update() {
            // Shows the vote count of the selected package, or nothing when no package is
            // selected.
            goldVoteGetCountStar.setText(selectedPackage != null ? BelsatroUtil.text().formatNumber(selectedPackage.getVoteCount()) : "");

            if (participant != null) {
                ImageIdentifierInterface imageIdentifier = participant.getImage();

                // When the participant has no image, the shop image is used.
                if (imageIdentifier == null && shopData != null) {
                    imageIdentifier = shopData.getImage();
                }

                if (imageIdentifier != null) {
                    BelsatroMultiItemShopFragment.this.is.setImage(imageIdentifier.getImageChooser(), participantImageView);
                }

                String title = null;
                String description = null;

                if (shopData != null) {
                    title = shopData.getTitleTemplate();
                    description = shopData.getDescriptionTemplate();
                }

                // When the shop has no templates, these built-in strings are used as the title and
                // description before wildcard formatting.
                if (title == null) {
                    title = BelsatroSettings.getString(R.string.belsatro_buy_more);
                }
                if (description == null) {
                    description = BelsatroSettings.getString(R.string.belsatro_premium_votes);
                }

                BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
                titleTextView.setText(new ShopWildCardFormatter(shopData, selectedPackage)
                        .setContestData(contestData)
                        .setParticipant(participant)
                        .format(title))
                ;

                descriptionTextView.setText(new ShopWildCardFormatter(shopData, selectedPackage)
                        .setContestData(contestData)
                        .setParticipant(participant)
                        .format(description))
                ;

                // The "my choice" icon appears only when the user has already voted for this
                // participant.
                if (myVotes.hasVoted()) {
                    myChoiceIconImageView.setVisibility(View.VISIBLE);
                } else {
                    myChoiceIconImageView.setVisibility(View.GONE);
                }

                int freeCount = myVotes.getFreeCount();
                // A star is shown only for a count above 0, but its text is set either way, so a
                // star shown later displays the current count.
                if (freeCount > 0) {
                    greenVoteCountStar.setVisibility(View.VISIBLE);
                } else {
                    greenVoteCountStar.setVisibility(View.GONE);
                }
                greenVoteCountStar.setText(BelsatroUtil.text().formatNumber(freeCount));

                int paidCount = myVotes.getPaidCount();
                if (paidCount > 0) {
                    goldVoteCountStar.setVisibility(View.VISIBLE);
                } else {
                    goldVoteCountStar.setVisibility(View.GONE);
                }

                goldVoteCountStar.setText(BelsatroUtil.text().formatNumber(paidCount));
            } else {
                // Without a participant, the image, its load tag, the texts and the stars are all
                // cleared, so nothing from an earlier participant remains.
                participantImageView.setImageBitmap(null);
                BelsatroImageService.clearTag(participantImageView);
                goldVoteCountStar.setVisibility(View.GONE);
                titleTextView.setText("");
                descriptionTextView.setText("");
                myChoiceIconImageView.setVisibility(View.GONE);
                greenVoteCountStar.setText("");
                goldVoteCountStar.setText("");
                greenVoteCountStar.setVisibility(View.GONE);
                goldVoteCountStar.setVisibility(View.GONE);
            }
            setParticipantIsLoading(false);
        }

        @Override
        public boolean needsParticipantData() {
            return true;
        }

        @Override
        public boolean needsContestData() {
            return true;
        }

        /**
         * Returns true because the selected-package star and the wildcard texts depend on
         * selectedPackage.
         */
        @Override
        public boolean shouldBeUpdatedOnPackageSelection() {
            return true;
        }
    }

    /**
     * Renders the shop's article. It needs neither the participant nor the contest, so
     * hasRequiredData is true for it as soon as shop data exists.
     */
    public class ArticleHeaderVH extends UpdateableViewHolder {

        private final BelsatroArticleView articleView;

        public ArticleHeaderVH(@NonNull View itemView) {
            super(itemView);
            articleView = itemView.findViewById(R.id.shop_header_article_view);
            // The article view is switched to thumbnail mode once, when the holder is created.
            articleView.setThumbnails(true);
        }


        @Override
        public void update() {
            // Passes null to the view when shop data is missing.
            articleView.update(shopData != null ? shopData.getArticle() : null);
        }

        @Override
        public boolean needsParticipantData() {
            return false;
        }

        @Override
        public boolean needsContestData() {
            return false;
        }

        @Override
        public boolean shouldBeUpdatedOnPackageSelection() {
            return false;
        }
    }
}

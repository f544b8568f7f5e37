/*
 * Loads a feed by key and fills a RecyclerView adapter with a header article, an optional inner
 * navigation bar, page items, a footer article and ad slots, loading further pages when the list
 * cannot scroll forward. onLayoutCreated builds the views and opens a connection whose updates
 * call updateContent, which requests the feed; onFeedData hands it to bindFeed, which resets the
 * adapter and rebuilds everything before appendPage adds the first page. The scroll listener calls
 * loadNextPage at the end of the list, and page callbacks compare the key captured at request time
 * with the current feedKey so that results for a replaced feed are not appended. An inner
 * navigation placed at top or bottom replaces this fragment with an inner navigation fragment
 * instead.
 */
package com.belsatro.sdk.activity.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.activity.content.feed.BelsatroFeedAdapter;
import com.belsatro.sdk.activity.sup.FeedPostProfileHolder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FeedFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.OnNavigationDataListener;

import innernavigation.BelsatroInnerNavigationFragment;

import io.realm.RealmList;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Shows the page items of a {@link BelsatroFeedData} as an infinitely scrolling list.
 */
public class BelsatroFeedFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Position of the header article, and the position the list scrolls back to.
     */
    public static final int ROOT_INDEX = 0;

    public BelsatroFeedAdapter feedAdapter;
    public BelsatroStickyHeaderFrame stickyHeaderFrame;

    public LinearLayoutManager layoutManager;

    public BelsatroFeedData feedData;
    public BelsatroArticleData headerArticle;
    public BelsatroArticleData footerArticle;

    /**
     * Set when a feed load fails, so the next feed request from updateContent or a navigation
     * click uses an update interval of 0 instead of one day; onFeedData clears it.
     */
    public boolean needsRefresh;
    /**
     * Extra left and right padding in pixels that centres the content on wide windows; applyStyle
     * adds it to the style padding.
     */
    public int horizontalPadding = 0;
    public BelsatroNavigationLayout innerNavigationLayout;
    public AdData adData;
    public String feedKey;
    /**
     * Key of the next page to request; null means no request is due.
     */
    public String nextPageKey;
    /**
     * The key of the page that failed to load. Scrolling back from the end makes it the next page
     * key again.
     */
    public String failedPageKey;
    public BelsatroStyle style;

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    /**
     * When non-null, this decides inner navigation instead of the
     * "intent_inner_navigation_enabled" argument.
     */
    public Boolean innerNavigationOverride = null;

    public BelsatroFeedFragment() {
        QLog.d("C-FeedFragment", "Constructor");
    }

    public final void loadSupPost() {
        // An already loaded SUP copy is reused, and only its header is added again.
        if(supData != null) {
            addSupHeader();
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            BelsatroSUPData data = BelsatroSUPData.getSupForFeed(realm, feedKey);
            if (data != null) {
                // copyFromRealm gives a detached copy that can still be used after the read
                // transaction ends.
                this.supData = realm.copyFromRealm(data);
            }
        }).onAfterTransaction(result -> addSupHeader())
            .runTransactionAsync();
    }

    public final void onLoadError(int error, String errorMessage) {
        swipeRefresh.setRefreshing(false);
        showError(error);
    }

    public final void bindFeed(BelsatroFeedData feedData) {
        this.feedData = feedData;
        // The adapter is emptied before the null check so both branches start from a clean list,
        // and a failed page of the previous feed is no longer retried.
        clearFeed();
        failedPageKey = null;

        if(feedData == null) {
            // With no feed, every per-feed field is reset and the empty adapter redrawn, while the
            // SUP header and startContentPhase still run as in the normal path.
            feedAdapter.itemSpacing = -1;
            feedKey = null;
            adData = null;
            nextPageKey = null;
            headerArticle = null;
            footerArticle = null;
            style = null;
            applyStyle();
            feedAdapter.notifyDataSetChanged();
            loadSupPost();
            startContentPhase();
            return;
        }

        // The divider height is given in dp and converted to pixels for the adapter.
        feedAdapter.itemSpacing = BelsatroUtil.view().dpToPx(feedData.getDividerHeight());

        feedKey = feedData.getKey();
        adData = feedData.getAd();
        style = feedData.getStyle();

        headerArticle = feedData.getHeader();
        if (headerArticle != null) {
            // The header uses view type 1 at ROOT_INDEX; appendPage removes it and inserts it
            // again so it stays first.
            feedAdapter.add(ROOT_INDEX, headerArticle.getKey(), headerArticle, 1);
        }

        InnerNavigationData innerNavigationData = feedData.getInnerNavigation();
        Context context = getContext();

        // Check if this block should create a innerNavigation
        boolean useInnerNavigation = innerNavigationOverride != null
                ? innerNavigationOverride : getArguments() != null && getArguments().getBoolean("intent_inner_navigation_enabled", true);

        // The bar is built only while innerNavigationLayout is null; clearFeed keeps an existing
        // bar as a header across rebinds.
        boolean showNavigation = useInnerNavigation && innerNavigationLayout == null && innerNavigationData != null && context != null;
        if(showNavigation) {
            String innerNavigationLocation = innerNavigationData.getLocation();

            if("top".equals(innerNavigationLocation) || "bottom".equals(innerNavigationLocation)) {
                // These locations replace this fragment with an inner navigation fragment
                innerNavigationOverride = false;

                // A copy of the arguments keeps the originals and adds the navigation data as
                // JSON, the feed key and the optional background colour.
                Bundle args = new Bundle(getArguments());
                args.putString("intent_inner_navi_data", BelsatroRealm.getGsonParser().toJson(innerNavigationData));
                args.putString("intent_belsatro_key", feedKey);
                if(style != null && style.getBgColor() != null) {
                    args.putString("inner_bg_color", style.getBgColor());
                }

                BelsatroInnerNavigationFragment inner = new BelsatroInnerNavigationFragment();
                inner.setArguments(args);

                replaceSelf(inner);
                // Returning here skips style, footer, page and SUP header, since this fragment is
                // being replaced.
                return;

            } else {
                innerNavigationLayout = new BelsatroNavigationLayout(context);
                innerNavigationLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                innerNavigationLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerNavigationLayout.setItemSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.HORIZONTAL);
                int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
                innerNavigationLayout.setItemPadding(padding, padding, padding, padding);
                // The highlight gets twice the item padding.
                innerNavigationLayout.setHighlightPadding(padding * 2);

                // Set nav block and listener
                innerNavigationLayout.setNavigationBlock(innerNavigationData.getNavigationBlock());
                innerNavigationLayout.setOnNavigationDataListener(navigationListener);
                innerNavigationLayout.setSelectedNavigationByKey(feedKey);

                // Stickiness follows the navigation data in both the adapter and the sticky frame.
                feedAdapter.setHasStickyHeaders(innerNavigationData.isSticky());
                stickyHeaderFrame.setEnabled(innerNavigationData.isSticky());

                // The bar goes right after the header article when there is one, at index 1,
                // otherwise at index 0.
                if(innerNavigationLayout.getParent() == null) {
                    feedAdapter.addHeader(headerArticle != null ? 1 : 0, innerNavigationLayout);
                }
            }
        }

        applyStyle();

        footerArticle = feedData.getFooter();
        if(footerArticle != null) {
            // The footer uses view type 2 and goes after every item currently in the adapter.
            int index = feedAdapter.getRealItemCount();
            feedAdapter.add(index, footerArticle.getKey(), footerArticle, 2);
        }

        appendPage(feedData.getPage());

        loadSupPost();
        startContentPhase();
    }

    public final void clearFeed() {
        headerArticle = null;
        stickyHeaderFrame.clear();
        if (innerNavigationLayout != null) {
            // Looping over a copy keeps header removal from changing the set being iterated.
            Set<String> headerKeys = new HashSet<>(feedAdapter.getHeaderKeySet());
            for (String headerKey : headerKeys) {
                View headerView = feedAdapter.getHeader(headerKey);
                // Only the inner navigation bar survives; the SUP header and the loading footer
                // are removed with the other headers.
                if (!innerNavigationLayout.equals(headerView)) {
                    feedAdapter.removeHeader(headerView);
                }
            }
        } else {
            feedAdapter.clearHeaders();
        }

        feedAdapter.clear();
    }

    public final void onFeedError(int code, String message) {
        // needsRefresh makes the next feed request skip the one-day update interval.
        needsRefresh = true;
        bindFeed(null);
        showError(code);
    }

    public final void setFooterLoading(boolean visible) {
        final ProgressBar progressBar = this.progressBar;
        // Removing the progress bar first keeps it in the list at most once; when visible it is
        // put back at the end and the list scrolls to it.
        feedAdapter.removeHeader(progressBar);
        if(visible) {
            int index = feedAdapter.getRealItemCount();
            feedAdapter.addHeader(index, progressBar);
            progressBar.setVisibility(View.VISIBLE);
            feedAdapter.notifyItemInserted(index);
            recyclerView.smoothScrollToPosition(index);
        }
    }

    public final void loadNextPage() {
        final String pageKey = nextPageKey;
        if(pageKey == null) {
            return;
        }

        // The key is cleared before the request so that further scroll events during loading do
        // not request the same page again.
        nextPageKey = null;

        BelsatroFeedData feedData = this.feedData;
        Date updatedAt = feedData != null ? feedData.getFirebaseDataUpdate() : null;
        // feedKey is captured here; the callbacks compare it with the current value to detect that
        // another feed has been bound meanwhile.
        final String belsatroKey = feedKey;

        BelsatroSDK.getFeedPage(belsatroKey, pageKey, updatedAt)
            .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
            .onLoadingStarted(this::onPageLoadingStarted)
            .onData(data -> onPageData(belsatroKey, data))
            .onError((code, message) -> {
                // The cleared key is kept so that a later scroll can retry, unless the feed changed.
                if(CTextUtils.isSame(belsatroKey, feedKey)) {
                    failedPageKey = pageKey;
                }
                onPageError(code, message);
            })
            .load();
    }

    public final void onPageLoadingStarted() {
        setFooterLoading(true);
        // The full redraw follows the footer insertion made in setFooterLoading.
        feedAdapter.notifyDataSetChanged();
    }

    public final void onPageError(int code, String message) {
        setFooterLoading(false);
        feedAdapter.notifyDataSetChanged();
    }

    public final void onPageData(String key, BelsatroFeedPageData data) {
        setFooterLoading(false);

        // Data for a feed that is no longer shown is not appended; only the adapter is redrawn
        // after the footer is removed.
        if(CTextUtils.isSame(key, feedKey)) {
            appendPage(data);
        } else {
            feedAdapter.notifyDataSetChanged();
        }
    }

    public final boolean canScrollMore() {
        if(layoutManager == null || recyclerView == null) {
            // Without a layout manager or list it reports that scrolling is possible, so no page
            // load starts before setup.
            return true;
        } else if(layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
            // Direction 1 asks whether the list can still move forward, down or right.
            return recyclerView.canScrollVertically(1);
        } else if(layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
            return recyclerView.canScrollHorizontally(1);
        }

        return true;
    }

    public final void appendPage(BelsatroFeedPageData pageData) {
        if(pageData != null) {
            // A page without a next key leaves nextPageKey null, which ends paging.
            nextPageKey = pageData.getNextPageKey();
            for(BelsatroArticleData questionData : pageData.getContent()) {
                // Page items use view type 0.
                feedAdapter.add(questionData.getKey(), questionData, 0);
            }
        }

        // Removing and re-adding the header and footer keeps the header at ROOT_INDEX and the
        // footer after the new items.
        if(headerArticle != null) {
            String keyHeader = headerArticle.getKey();
            feedAdapter.remove(keyHeader);
            if(headerArticle != null) {
                feedAdapter.add(ROOT_INDEX, headerArticle.getKey(), headerArticle, 1);
            }
        }

        if(footerArticle != null) {
            String keyFooter = footerArticle.getKey();
            feedAdapter.remove(keyFooter);
            if(footerArticle != null) {
                int index = feedAdapter.getRealItemCount();
                feedAdapter.add(index, footerArticle.getKey(), footerArticle, 2);
            }
        }

        // Check AD logic
        AdData adData = this.adData;

        int realItemCount;
        // Remove all current AD
        for(int i = 0; i < feedAdapter.getRealItemCount(); i++) {
            // View type 4 marks the ad slots added below; i is decremented to recheck the position
            // that now holds the next item.
            if(4 == feedAdapter.getItemViewType(i)) {
                feedAdapter.removePosition(i);
                i--;
            }
        }

        if(adData != null) {
            feedAdapter.adData = adData;
            // This count, taken after the old ads are removed, excludes ads and sets how many
            // frequency-based ads fit.
            realItemCount = feedAdapter.getRealItemCount();

            // Add AD with positions
            RealmList<Integer> positions = adData.getPositions();
            // Explicit positions take precedence; frequency is used only when no positions are
            // given.
            if(positions != null && !positions.isEmpty()) {
                int skipped = 0;
                for (int i = 0; i < positions.size(); i++) {
                    Integer position = positions.get(i);
                    // skipped counts ads already inserted, so each listed position is shifted by
                    // the ads before it. With 10 items and positions [2, 5], the ads land at 2 and
                    // 6; a position past the current count is skipped.
                    if(position == null || position + skipped >= feedAdapter.getRealItemCount()) {
                        continue;
                    }

                    position = position + skipped;
                    // Each slot key is the adData hash plus the loop index, with no data object.
                    feedAdapter.add(position, String.valueOf(adData.hashCode() + i), null, 4);
                    skipped++;
                }

            // Add AD with frequency
            } else if(adData.getFrequency() > 0) {
                // One ad per frequency items, each placed after frequency items and shifted by the
                // ads before it. With frequency 3 and 10 items, 3 ads go to positions 3, 7 and 11.
                for (int i = 0; i < realItemCount / adData.getFrequency(); i++) {
                    int position = ((i + 1) * adData.getFrequency()) + i;
                    QLog.d("C-FeedFragment", "add AD to position: %s", position);
                    feedAdapter.add(position, String.valueOf(adData.hashCode() + i), null, 4);
                }
            }
        }

        // update adapter
        feedAdapter.notifyDataSetChanged();
    }

    public final OnNavigationDataListener navigationListener = new OnNavigationDataListener() {
        @Override
        public void onNavigationClick(String id, BelsatroNavigationData navigationData) {
            QLog.d("C-FeedFragment", "onNavigationClick: %s", navigationData.getInternalUrl());
            final LinkEngine engine = BelsatroUtil.link(navigationData.getInternalUrl());
            String type = engine.getType();
            // A feed link reloads this fragment in place, clearing the list and scrolling to the
            // top; any other link type opens a content fragment on top.
            if("feed".equals(type)) {
                clearFeed();
                feedAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(ROOT_INDEX);

                BelsatroSDK.getFeed(engine.getKey())
                    .setUpdateInterval(needsRefresh
                        ? 0L
                        : TimeUnit.DAYS.toMillis(1))
                    .onData(BelsatroFeedFragment.this::onFeedData)
                    .onError(BelsatroFeedFragment.this::onFeedError)
                    .load();

            } else {
                BelsatroContentFragment fragment = ContentPagerAdapter.createContentFragment(getContext(), type, engine.getData());
                addOnTop(fragment, true, false);
            }
        }

        @Override
        public void onHideNavigation(String id) {}
    };

    public final void refreshFeed() {
        final String belsatroKey = feedKey;
        BelsatroSDK.getFeed(belsatroKey)
            .setUpdateInterval(0L)
            .onData(data -> {
                // Data for a feed that has changed since the refresh began, or empty data, only
                // stops the refresh indicator.
                if(CTextUtils.isSame(belsatroKey, feedKey) && data != null) {
                    onFeedData(data);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            })
            .onError(this::onLoadError)
            .load();

    }

    public FeedPostProfileHolder supPostHolder;
    public BelsatroSUPData supData;

    public final void addSupHeader() {
        Context context = getContext();
        if(supData != null && context != null) {
            // The holder is created once and reused; clearFeed removes its view, so each bind adds
            // it again.
            if(supPostHolder == null) {
                String supKey = supData.getKey();
                supPostHolder = new FeedPostProfileHolder(
                    LayoutInflater.from(context).inflate(R.layout.belsatro_sup_feed_post_layout, null, false),
                    supKey);
            }

            feedAdapter.addHeader(supPostHolder.itemView);
            feedAdapter.notifyDataSetChanged();
        }
    }

    public final void applyStyle() {
        ViewGroup.LayoutParams params = swipeRefresh.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        swipeRefresh.setLayoutParams(params);
        if(style != null) {
            // Without a style the margin is reset to 0, so a previous feed's margin does not
            // remain.
            BelsatroUtil.view(swipeRefresh).applyMargin(style.getMargin());
        } else {
            BelsatroUtil.view(swipeRefresh).setMargin(0);
        }

        BelsatroRectangle padding = style != null ? style.getPadding() : null;
        if(padding != null){
            // Style padding is converted from dp, and the centring padding is added only to the
            // left and right.
            recyclerView.setPadding(
                BelsatroUtil.view().dpToPx(padding.getLeft()) + horizontalPadding,
                BelsatroUtil.view().dpToPx(padding.getTop()),
                BelsatroUtil.view().dpToPx(padding.getRight()) + horizontalPadding,
                BelsatroUtil.view().dpToPx(padding.getBottom())
            );
        } else {
            recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        }

        // Without a colour, 0 stays, the spinner keeps its colour and the background is set to 0.
        int color = 0;
        String hex = style != null ? style.getBgColor() : null;
        if(!TextUtils.isEmpty(hex)) {
            color = BelsatroUtil.color().hexToColor(hex);
        }

        if(color != 0) {
            // The spinner gets the contrast colour of the background so it stays visible.
            BelsatroUtil.color().setupSpinnerColor(progressBar, BelsatroUtil.color().getContrastColor(color));
        }

        if(layout != null) {
            layout.setBackgroundColor(color);
        }

        // set elevation
        feedAdapter.defaultElevation = BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0.0f);
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_feed_fragment;
    }

    @Override
    public final boolean handleMessage(Message m) {
        // Consumed only when the message object equals this fragment's "intent_belsatro_key"
        // argument. All other messages go to the superclass.
        if(m.what == 52) {
            // Message 52 is consumed only when its object equals the fragment's key; the list then
            // scrolls back to the top.
            if(m.obj != null && m.obj.equals(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))) {
                recyclerView.smoothScrollToPosition(ROOT_INDEX);
                return true;
            }
        }
        return super.handleMessage(m);
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getContext();
        if (context == null) {return;}

        int optimalMaxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);

        if (windowWidth <= optimalMaxContentWidth) {
            horizontalPadding = 0;
            applyStyle();
        } else {
            // Centres content on wide windows, with at least 16dp per side. Window 1200 px and
            // maximum 800 px give 200 px per side; 820 px would give 10 px, raised to 16dp.
            int padding = (windowWidth - optimalMaxContentWidth) / 2;
            horizontalPadding = Math.max(padding, BelsatroUtil.view().dpToPx(16f));
            applyStyle();
        }

    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        // The connection for this feed key calls updateContent on updates, which loads the feed.
        FeedFirebaseConnection.init(getArguments() != null ? getArguments().getString("intent_belsatro_key") : null)
            .setOnUpdate(this::updateContent)
            .startConnection(this);

        stickyHeaderFrame = findViewById(R.id.belsatro_feed_widget_sticky_frame);
        swipeRefresh = findViewById(R.id.belsatro_feed_widget_swipe_refresh);
        recyclerView = findViewById(R.id.belsatro_feed_widget_recycler);
        // The progress bar is built in code, 100dp tall, and serves as the loading footer in
        // setFooterLoading.
        progressBar = new ProgressBar(getContext());
        int padding = BelsatroUtil.view().dpToPx(16f);
        progressBar.setPadding(padding, padding, padding, padding);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, BelsatroUtil.view().dpToPx(100f));
        progressBar.setLayoutParams(lp);

        swipeRefresh.setOnRefreshListener(this::refreshFeed);

        feedAdapter = new BelsatroFeedAdapter();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(4);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setPadding(0, 0, 0, BelsatroUtil.view().dpToPx(16f));

        Context context = getContext();
        if(context != null) {
            // Calculate horizontal padding
            int optimalMaxContentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
            int windowWidth = BelsatroUtil.view().getWindowWidth(context);
            if (windowWidth <= optimalMaxContentWidth) {
                horizontalPadding = 0;
                applyStyle();
            } else {
                // Same centring rule as onConfigurationChanged, applied once the layout exists.
                int newPadding = (windowWidth - optimalMaxContentWidth) / 2;
                horizontalPadding = Math.max(newPadding, BelsatroUtil.view().dpToPx(16f));
                applyStyle();
            }
        }


        startLoadingPhase();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // The sticky header takes the toolbar's background colour.
        Integer backgroundColor = activity.getToolbar().getBackgroundColor();
        stickyHeaderFrame.setStickyHeaderBackgroundOverride(backgroundColor);

        final String belsatroKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key");
        // The key comes from the arguments, not feedKey, so the originally requested feed is
        // loaded again.
        BelsatroSDK.getFeed(belsatroKey)
            .setUpdateInterval(needsRefresh ? 0L : TimeUnit.DAYS.toMillis(1))
            .onData(this::onFeedData)
            .onError(this::onFeedError)
            .load();
    }

    public final void onFeedData(BelsatroFeedData question) {
        d("onData() feed: %s", question != null);
        swipeRefresh.setRefreshing(false);
        bindFeed(question);
        // needsRefresh is cleared only after bindFeed has run with the new data.
        needsRefresh = false;

        BelsatroFeedData feedData = this.feedData;
        if(feedData != null) {
            BelsatroAnalyticsData analytics = feedData.getAnalytics();

            if(analytics != null) {
                setUTM(analytics.getUtm());
            }
        }

        // The analytics event records open and close for this feed key along the fragment's
        // lifecycle.
        BelsatroAnalytic.event("feed").setAction("open", "close")
            .addData("key", getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
            .startObservingLifecycle(this);
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Scrolling back from the end brings back a page that failed, so reaching the end again
            // retries it. The layout and the scroll to the loading footer never move back, so they
            // cannot retry at once.
            if((dx < 0 || dy < 0) && nextPageKey == null && failedPageKey != null) {
                nextPageKey = failedPageKey;
                failedPageKey = null;
            }

            // A page loads only when a next key exists, the list has items, and it cannot scroll
            // further forward.
            if(!TextUtils.isEmpty(nextPageKey) && feedAdapter.getRealItemCount() > 0) {
                if(!canScrollMore()) {
                    loadNextPage();
                }
            }
        }
    };

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

}

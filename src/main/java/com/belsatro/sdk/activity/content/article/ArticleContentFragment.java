/*
 * Shows one article, identified by a key from the fragment arguments or saved state, in a
 * BelsatroArticleView inside a pull-to-refresh layout. onLayoutCreated wires the view's
 * loading-start, error and data callbacks and starts the first load. The loading flag is set when
 * loading starts and cleared by either the data or the error callback, and the refresh listener
 * reads it so a second fetch is not started mid-load. On data, the content phase is shown and
 * share navigation is built; on error, the view is emptied and the error is shown.
 * onConfigurationChanged and updateContent both pad the list sideways so its content width stays
 * at most the configured maximum.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class ArticleContentFragment extends BelsatroContentFragment {

    public SwipeRefreshLayout refreshLayout;
    public BelsatroArticleView articleView;

    public String articleKey;

    /**
     * True from the view's loading-start callback until the data or error listener runs.
     */
    public boolean loading;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_custom_content_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            articleKey = args.getString("intent_article_key");
        }
        // A non-empty key from saved state takes priority over the argument key.
        if(savedInstanceState != null) {
            String savedKey = savedInstanceState.getString("intent_article_key");
            if(!TextUtils.isEmpty(savedKey)) {
                articleKey = savedKey;
            }
        }

        BelsatroAnalytic.event("article")
                .setAction("open", "close")
                .addData("key", articleKey)
                .startObservingLifecycle(this);

        View rootView = findViewById(R.id.belsatro_custom_content_fragment_root);
        refreshLayout = findViewById(R.id.content_swipe_refresh);
        articleView = findViewById(R.id.article_fragment_article_view);
        articleView.setThumbnails(false);
        articleView.setAltBackground(rootView);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);

        refreshLayout.setOnRefreshListener(refreshListener);
        ViewCompat.setNestedScrollingEnabled(articleView, false);
        // The loading phase is shown before update starts the fetch; the data and error listeners
        // both switch back to the content phase.
        startLoadingPhase();
        articleView.setOnLoadingStart(() -> loading = true)
                .setOnErrorListener(errorListener)
                .setOnDataListener(dataListener)
                .update(articleKey);
    }

    /**
     * Centers content at maxWidth: the side padding is half the spare width, but at least 16dp.
     * For example, a 1400px window with maxWidth 1000px gives 200px on each side. At or below
     * maxWidth, the padding is zero.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(articleView == null) return;
        Context context = articleView.getContext();
        int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        if(windowWidth <= maxWidth) {
            articleView.setRecyclerPadding(0,0,0,0);
            return;
        }
        int padding = (windowWidth - maxWidth) / 2;
        int minPadding = BelsatroUtil.view().dpToPx(16);
        padding = Math.max(padding, minPadding);
        articleView.setRecyclerPadding(padding,0,padding,0);
    }

    @Override
    public final void setupShare(BelsatroBaseActivity activity, final BelsatroNavigationData localNavigation) {
        boolean shareEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_article_share_enabled);
        if(!shareEnabled) {
            d("Article share disabled");
            return;
        }
        super.setupShare(activity, localNavigation);
    }

    /**
     * Pulling to refresh during a load only hides the spinner. Otherwise it marks loading and
     * fetches the article again.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        if(!loading) {
            loading = true;
            articleView.fetchArticle();
        } else {
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Resets loading and the spinner before the share step, so both are reset even when data is
     * null or the activity is gone, cases where no share is built.
     */
    public final BelsatroSdkHelper.OnDataListener<BelsatroArticleData> dataListener = data -> {
        startContentPhase();
        updateContent();
        loading = false;
        refreshLayout.setRefreshing(false);

        BelsatroBaseActivity activity = getBaseActivity();
        if(activity == null || data == null) return;
        BelsatroUtil.share().getShare(data, navigationData -> shareNavigationData(activity, navigationData));
    };

    /**
     * Clears the article view by passing null data, then shows the error for the code and switches
     * to the content phase.
     */
    public final BelsatroSdkHelper.OnErrorListener errorListener = (code, message) -> {
        loading = false;
        articleView.update((BelsatroArticleData) null);
        refreshLayout.setRefreshing(false);
        showError(code);
        startContentPhase();
    };

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        if(articleView == null) return;
        Context context = articleView.getContext();
        int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        if(windowWidth <= maxWidth) {
            articleView.setRecyclerPadding(0,0,0,0);
            return;
        }
        int padding = (windowWidth - maxWidth) / 2;
        int minPadding = BelsatroUtil.view().dpToPx(16);
        padding = Math.max(padding, minPadding);
        articleView.setRecyclerPadding(padding,0,padding,0);
    }
}

/*
 * Displays one article in one of two modes: a thumbnail built from a single stacked linear layout,
 * or the full content in a RecyclerView fed by a shared ArticleContentAdapter. A caller passes an
 * article key or a data object to update. Keyed loads go through BelsatroSDK with an update
 * interval, and their results come back into update(BelsatroArticleData). In full-content mode, a
 * Firebase connection tied to the view's lifecycle triggers reloads. Style, click handling and the
 * adapter's items are all re-derived from the data on each update, and setThumbnails rebuilds the
 * child views whenever the mode changes.
 */
package com.belsatro.sdk.util.view.article;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.ArticleContentAdapter;
import com.belsatro.sdk.activity.content.article.BelsatroArticleLayoutManager;
import com.belsatro.sdk.activity.content.article.FieldStackVH;
import com.belsatro.sdk.activity.content.popup.DefaultValues;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.BelsatroLinearLayout;

import io.realm.RealmList;

import java.util.concurrent.TimeUnit;

public class BelsatroArticleView extends BelsatroLifecycleFrameLayout {

    private ArticleContentAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Eight hours in milliseconds; passed as the sync interval for ordinary loads and for the
     * reloads triggered by Firebase.
     */
    private final long UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(8);
    private String articleKey;
    private BelsatroResultListener<BelsatroArticleData> listener;
    private BelsatroSdkHelper.OnDataListener<BelsatroArticleData> onDataListener;
    private BelsatroSdkHelper.OnLoadingStarted onLoadStartListener;
    private BelsatroSdkHelper.OnErrorListener onErrorListener;

    /**
     * Null means no mode has been chosen yet; isThumbnails treats null as thumbnail mode, and
     * setThumbnails treats null as a change.
     */
    private Boolean thumbnails = null;

    /**
     * Last color parsed from a style, kept so setAltBackground can reapply it to a newly supplied
     * background view.
     */
    private Integer backgroundColor = null;

    private BelsatroLinearLayout thumbnailLinearLayout;
    private FieldStackVH rootStackViewHolder;
    /**
     * Created at most once per view and only in full-content mode; the null check in
     * startArticleListener keeps it from being created twice.
     */
    private ArticleFirebaseConnection firebaseConnection = null;

    private View background;
    /**
     * Set by the loader's loading-started callback; only after that does arriving data count as a
     * finished fetch.
     */
    private boolean isLoadingStarted;

    /**
     * Set once article data arrives after a load has been started.
     **/
    private boolean isContentFetchDone = false;

    public BelsatroArticleView(Context context) {
        super(context);
        // In the layout editor the constructor stops here, so adapter stays null and no child
        // views are inflated.
        if(isInEditMode()) return;
        this.adapter = new ArticleContentAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()) return;
        this.adapter = new ArticleContentAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(isInEditMode()) return;
        this.adapter = new ArticleContentAdapter();
        init();
    }

    private void init() {
        // Because thumbnails starts as null, this call always counts as a change and inflates the
        // thumbnail layout.
        setThumbnails(true);
        setClipToPadding(false);
        setClipChildren(false);
        setFocusable(true);
        setClickable(true);
        setWillNotDraw(false);
    }

    /**
     * Applies the style to this view and to its thumbnail layout or {@link #recyclerView}.
     * @param style contains the style information
     * */
    private void applyStyle(BelsatroStyle style) {
        // A null style leaves the background colour as it is, uses no padding and gives zero
        // elevation.
        BelsatroRectangle padding = style != null ? style.getPadding() : null;

        String bgColor = style != null ? style.getBgColor() : null;
        if(bgColor != null) setBackgroundColor(backgroundColor = ContestColors.parseColor(bgColor));
        if(style != null && style.getBgGradient() != null) setGradientBackground(style);

        float elevationDp = style != null ? style.getElevation() : 0f;
        int elevationPx = BelsatroUtil.view().dpToPx(elevationDp);

        if(thumbnailLinearLayout != null) {
            BelsatroUtil.view(thumbnailLinearLayout).applyPadding(padding);
            // Depends on the click listener setupClick installed; update calls setupClick before
            // applyStyle so this check sees the current article's listener.
            if(hasOnClickListeners()) {
                thumbnailLinearLayout.setClickable(true);
                BelsatroUtil.view(thumbnailLinearLayout).setupRippleForeground(style);
            } else {
                thumbnailLinearLayout.setClickable(false);
            }

            // The cast assumes the inflated view sits directly inside this FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnailLinearLayout.getLayoutParams();
            layoutParams.gravity = BelsatroUtil.view().getGravity(style);

            thumbnailLinearLayout.setLayoutParams(layoutParams);
        }

        if(recyclerView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.gravity = BelsatroUtil.view().getGravity(style);

            recyclerView.setLayoutParams(layoutParams);
            ViewCompat.setElevation(recyclerView, elevationPx);
        }

        // Accessibility
        if(style != null && style.getAccessibility() != null) {
            BelsatroAccessibilityData accessibility = style.getAccessibility();
            BelsatroUtil.view(this).applyAccessibility(accessibility, null);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if(background != null) {
            // With an alternate background view, this view becomes transparent (0) and the colour
            // moves to that view; a CardView takes it as its card colour.
            super.setBackgroundColor(0);

            if(background instanceof CardView) ((CardView)background).setCardBackgroundColor(color);
            else if(background != null) background.setBackgroundColor(color);

        } else if(recyclerView != null) {
            // In content mode, both the list and this view get the colour.
            recyclerView.setBackgroundColor(color);
            super.setBackgroundColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    private void setGradientBackground(BelsatroStyle style) {
        if(background != null) BelsatroUtil.view(background).setBackgroundGradient(style);
    }

    @Override
    public boolean hasOnClickListeners() {
        // In thumbnail mode, a listener only counts if the inner layout is also clickable.
        if(thumbnailLinearLayout != null)
            return thumbnailLinearLayout.hasOnClickListeners() && thumbnailLinearLayout.isClickable();
        else
            return super.hasOnClickListeners();
    }

    @Override
    public void setOnDestroy(Runnable onDestroy) {
        super.setOnDestroy(onDestroy);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Clicks are routed to the thumbnail layout when it exists, so the ripple and click area
        // match the visible card.
        if(thumbnailLinearLayout != null) {
            thumbnailLinearLayout.setOnClickListener(l);
        } else {
            super.setOnClickListener(l);
        }
    }

    /**
     * Chooses click behaviour from the navigation data: a real internal URL opens that navigation,
     * but only in thumbnail mode. No navigation at all in thumbnail mode opens the article itself.
     * Any other case, including navigation with an empty internal URL or full-content mode, leaves
     * the view unclickable.
     */
    private void setupClick(BelsatroArticleData article) {
        if(article == null) {
            setClickable(false);
            setOnClickListener(null);
            return;
        }

        boolean isClickable;
        View.OnClickListener onClick;
        BelsatroNavigationData navigation = article.getNavigation();

        boolean isInternalUrlDefined = navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl());
        if(isInternalUrlDefined) {
            // isNavigationUndefined filters out internal URLs that are present but do not point
            // anywhere, so those stay unclickable.
            boolean isLink = !BelsatroUtil.link().isNavigationUndefined(navigation.getInternalUrl());

            isClickable = isThumbnails() && isLink;
            onClick = isClickable ? new OnBelsatroContentClick().setData(navigation) : null;
        } else if(navigation == null && isThumbnails()) {
            isClickable = true;
            onClick = new OnBelsatroContentClick().setData(article);
        } else {
            isClickable = false;
            onClick = null;
        }

        setClickable(isClickable);
        setOnClickListener(onClick);
    }

    private void startArticleListener() {
        // Live updates are only wanted for the full content, and only one connection per view is
        // opened.
        if(firebaseConnection != null || isThumbnails()) return;
        firebaseConnection = ArticleFirebaseConnection.init(articleKey);
        // Each update notification reloads the article, respecting the eight-hour interval.
        firebaseConnection.setOnUpdate(() -> updateArticleData(UPDATE_INTERVAL));
        firebaseConnection.startConnection(getLifecycleOwner());
    }

    /**
     * Handles all three loader callbacks. Data goes to onDataListener only when it passes
     * isArticleContentLoaded, and then always through update. An error clears the view before the
     * error listener is told.
     */
    private void updateArticleData(long intervalMsForSync) {
        BelsatroSDK.getArticle(articleKey)
                .setUpdateInterval(intervalMsForSync)
                .onLoadingStarted(() -> {
                    this.isLoadingStarted = true;
                    if (this.onLoadStartListener != null)
                        this.onLoadStartListener.onLoadingStarted();
                })
                .onData(article -> {
                    // Data delivered without a preceding loading-started callback does not mark
                    // the fetch as done.
                    if (isLoadingStarted) this.isContentFetchDone = true;
                    if (onDataListener != null && article != null && isArticleContentLoaded(article))
                        onDataListener.onData(article);
                    update(article);
                })
                .onError((error, message) -> {
                    update((BelsatroArticleData) null);
                    if (onErrorListener != null)
                        onErrorListener.onError(error, message);
                })
                .load();
    }

    /**
     * Loads the article without using the update interval.
     * */
    public void fetchArticle() {
        // Called by update when the full content is missing, so the loader is asked for a fresh
        // copy instead of accepting what it already holds.
        updateArticleData(0);
    }

    /**
     * In full-content mode before a fetch has finished, data counts as loaded only when its
     * content list is non-empty; in every other case it counts as loaded.
     */
    private boolean isArticleContentLoaded(BelsatroArticleData data) {
        if(!isThumbnails() && !isContentFetchDone) {
            RealmList<ArticleFieldData> realmList = data.getContent();
            return realmList != null && !realmList.isEmpty();
        } else {
            return true;
        }
    }

    public void update(String articleKey) {
        this.articleKey = articleKey;
        // Check if articleKey is empty we should just set it as empty view.
        if(CTextUtils.isEmpty(articleKey)) {
            update((BelsatroArticleData) null);
            return;
        }

        updateArticleData(UPDATE_INTERVAL);
    }

    /**
     * A null article removes the click listener, resets styling and empties the adapter.
     */
    public void update(BelsatroArticleData data) {
        if(data == null) {
            setOnClickListener(null);
            applyStyle(null);
            adapter.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        // Check if the article key has been changed.
        if(articleKey == null || !articleKey.equals(data.getKey())) this.isContentFetchDone = false;
        this.articleKey = data.getKey();

        // Prevents a loop: after fetchArticle delivers data with a loading-started callback first,
        // isContentFetchDone is true, so the recursive update passes this check even if the
        // content is still empty.
        if(!isThumbnails() && !isArticleContentLoaded(data)) {
            fetchArticle();
            return;
        }

        startArticleListener();
        setupClick(data);

        // The thumbnail style applies only when the mode field is explicitly true.
        BelsatroStyle style = thumbnails != null && thumbnails ? data.getThumbnailStyle() : data.getStyle();
        applyStyle(style);

        // Use the content when not in thumbnail mode or when no thumbnail fields exist
        boolean isThumbnails = isThumbnails();
        RealmList<ArticleFieldData> thumbnailContent = data.getThumbnail();
        RealmList<ArticleFieldData> content = data.getContent();
        // Example: thumbnail mode with an empty thumbnail list and three content fields uses the
        // content. Full-content mode with empty content falls back to the thumbnail list, which
        // may itself be null.
        RealmList<ArticleFieldData> items =
                (!isThumbnails || thumbnailContent == null || thumbnailContent.isEmpty()) && content != null && !content.isEmpty() ?
                content : thumbnailContent;

        adapter.articleKey = articleKey;
        adapter.style = style;
        adapter.setData(items, isThumbnails);
        // Thumbnail mode has no RecyclerView, so fields are bound by hand instead of through
        // notifyDataSetChanged.
        if (isThumbnails()) updateThumbnail();
        else adapter.notifyDataSetChanged();

        if(listener != null) listener.onResult(data);
    }

    private void updateThumbnail() {
        if(thumbnailLinearLayout == null) return;

        // The root holder is created lazily and reused across updates. setThumbnails(false) drops
        // it, so it is rebuilt the next time thumbnail mode is used.
        if (rootStackViewHolder == null) {
            thumbnailLinearLayout.setId(R.id.stack_content);

            // Create root view holder
            this.rootStackViewHolder = new FieldStackVH(adapter, thumbnailLinearLayout);
        }

        int i = 0;
        while (i < adapter.getRealItemCount()) {
            ArticleFieldData adapterModel = adapter.getItem(i);
            // Null items are skipped but keep their index, so the fields after them are still
            // bound at their original positions.
            if(adapterModel == null) {
                i++;
                continue;
            }

            this.rootStackViewHolder.bindField(adapterModel, i);
            i++;
        }

        // Removes the fields left over from an earlier, longer binding; for example, after binding
        // 5 fields and then 3, fields from index 3 on are dropped.
        this.rootStackViewHolder.trimFieldsFrom(adapter.getRealItemCount());
        this.thumbnailLinearLayout.requestLayout();
        this.thumbnailLinearLayout.postInvalidate();
        this.thumbnailLinearLayout.forceLayout();
    }

    public boolean isThumbnails() {
        return thumbnails == null
                || thumbnails;
    }

    public void setThumbnails(boolean thumbnails) {
        // Rebuilds the children only on a real change; repeating the same mode keeps the existing
        // views and adapter state.
        boolean changed = this.thumbnails == null || thumbnails != this.thumbnails;
        this.thumbnails = thumbnails;
        if(!changed) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Both layouts are inflated into this view, so the old one must be removed first.
        removeAllViews();

        if(thumbnails) {
            if(recyclerView != null) {
                // Detaching the adapter and layout manager releases the old list's hold on the
                // shared adapter before the reference is dropped.
                recyclerView.setAdapter(null);
                recyclerView.setLayoutManager(null);
                recyclerView = null;
            }

            thumbnailLinearLayout = ((BelsatroLinearLayout)inflater
                    .inflate(R.layout.belsatro_article_thumbnail, this, true).findViewById(R.id.article_thumbnail_layout));
        } else {
            if(thumbnailLinearLayout != null) thumbnailLinearLayout = null;
            if(rootStackViewHolder != null) rootStackViewHolder = null;

            recyclerView = inflater.inflate(R.layout.belsatro_article_content_layout, this, true)
                    .findViewById(R.id.belsatro_article_content_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new BelsatroArticleLayoutManager(getContext()));
            // Lets this view take focus before its list items do.
            recyclerView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if(animator instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Runs the given listener once, after the next layout of the list, then unregisters itself.
     * Does nothing in thumbnail mode or when the listener is null.
     */
    public void onRecycleGlobalLayoutListener(final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        if(recyclerView != null && onGlobalLayoutListener != null)
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onGlobalLayoutListener.onGlobalLayout();
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
    }

    public void setRecyclerNestedScrollingEnabled(boolean enabled) {
        if(recyclerView != null) recyclerView.setNestedScrollingEnabled(enabled);
    }

    public void setAltBackground(View background) {
        this.background = background;
        // Moves the colour from the last applied style, or transparent (0) if none was applied,
        // onto the new background view.
        this.setBackgroundColor(DefaultValues.orDefault(this.backgroundColor, 0));
    }

    public void setRecyclerPadding(int start, int top, int end, int bottom) {
        if(recyclerView != null) recyclerView.setPadding(start, top, end, bottom);
    }

    /**
     * Called with every article that update accepts, after the views are bound.
     */
    public void setOnDataChangeListener(BelsatroResultListener<BelsatroArticleData> listener) {
        this.listener = listener;
    }

    /**
     * Receives only data that passed the content check in isArticleContentLoaded, before it is
     * bound.
     */
    public BelsatroArticleView setOnDataListener(BelsatroSdkHelper.OnDataListener<BelsatroArticleData> listener) {
        this.onDataListener = listener;
        return this;
    }

    public BelsatroArticleView setOnLoadingStart(BelsatroSdkHelper.OnLoadingStarted listener) {
        this.onLoadStartListener = listener;
        return this;
    }

    public BelsatroArticleView setOnErrorListener(BelsatroSdkHelper.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    /**
     * Reads straight from the adapter, so the index follows the items chosen by the latest update.
     */
    public ArticleFieldData getAdapterItem(int index) {
        return adapter.getItem(index);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView != null ? recyclerView : null;
    }
}

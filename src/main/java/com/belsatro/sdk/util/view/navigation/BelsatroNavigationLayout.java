/*
 * Builds a scrollable strip of navigation items from BelsatroNavigationData, with an optional
 * profile view, header and footer, and draws one or two colored highlight bars on the selected
 * item. dataList and viewList are paired by index. Every data change goes through checkViewCount,
 * which grows or shrinks the item views to match the data, and then updateContent rebinds each
 * view to its data and the current style. Inside the inner LinearLayout the children run profile,
 * header, items, footer, and the insertion indexes are computed to keep that order. Selection
 * flows from setSelectedNavigationIndex into updateHighlights, which sizes and moves the highlight
 * cards with animations. When a ViewPager2 is paired, page-scroll callbacks position the highlight
 * instead and the animated paths return early.
 */
package com.belsatro.sdk.util.view.navigation;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.activity.profile.user.UserLoginProfileView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.scroll.BelsatroHorizontalScrollView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BelsatroNavigationLayout extends FrameLayout {

    private static final String TAG = "C-NaviLayout";

    private BelsatroHorizontalScrollView horizontalScrollView;
    private LinearLayout linearLayout;
    private CardView startHighlight;
    private CardView endHighlight;

    private UserLoginProfileView profileView;
    private View header;
    private View footer;

    /**
     * Item views, matched to dataList by position. checkViewCount keeps both lists the same size
     * after each data change, and getNavItemCount guards the moment before it runs.
     */
    private final List<BelsatroNavigationView> viewList = new ArrayList<>();
    private final List<BelsatroNavigationData> dataList = new ArrayList<>();

    private OnNavigationDataListener onNavigationDataListener;

    /**
     * Height written to the layout params by setStyle when the style gives no positive height.
     * Changing it takes effect only at the next setStyle.
     */
    private int defaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Stays null until the first successful highlight. The animations use 0 ms while it is null,
     * so the first highlight jumps into place and later ones slide over 300 ms.
     */
    private BelsatroNavigationView previouslyHighlightedView;
    /**
     * When null, new items take the orientation opposite to the layout: vertical items in a
     * horizontal strip, and horizontal items in a vertical one.
     */
    private Integer itemOrientation; // Null by default
    private Integer itemWidth;
    private Integer itemHeight;
    private Integer itemPaddingLeft;
    private Integer itemPaddingTop;
    private Integer itemPaddingRight;
    private Integer itemPaddingBottom;

    /**
     * Last index passed to setSelectedNavigationIndex. It is -1 until then and also stands for no
     * selection.
     */
    private int cachedSelectedIndex = -1;
    /**
     * A null color hides that highlight bar. If both are null, updateHighlights hides both bars
     * and returns.
     */
    private Integer startHighlightColor;
    private Integer endHighlightColor;

    private BelsatroStyle style;

    /**
     * Inset of the highlight from the item edges. Horizontal bars lose it on both sides, and
     * vertical bars lose it split half above and half below.
     */
    private int highlightPadding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_normal);

    /**
     * Read only by setOrientation. When it is false, the scroll-bar flags that
     * moveHighlightHorizontal uses for auto-scroll are left as they are.
     */
    private boolean isScrollEnabled = true;
    private boolean isIncreaseSizeEffectEnabled = false;

    public BelsatroNavigationLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    public BelsatroNavigationLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsatroNavigationLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Animates child additions and removals, such as items added by checkViewCount or a
        // replaced header.
        setLayoutTransition(new LayoutTransition());
        LayoutInflater.from(context).inflate(R.layout.belsatro_navigation_block_view, this, true);
        this.horizontalScrollView = findViewById(R.id.belsatro_navigation_block_horizontal_scroll_bar);
        // Both scroll-bar flags start off and only setOrientation turns one on.
        // moveHighlightHorizontal reads these flags to pick its auto-scroll direction, so
        // auto-scroll stays inactive until setOrientation has run with scrolling enabled.
        this.horizontalScrollView.setHorizontalScrollBarEnabled(false);
        this.horizontalScrollView.setVerticalScrollBarEnabled(false);

        this.linearLayout = findViewById(R.id.belsatro_navigation_block_linear_layout);

        this.startHighlight = findViewById(R.id.belsatro_navigation_block_start_highlight_view);
        // With the pivot at the top-left corner, any scaling grows from that corner and not from
        // the centre.
        this.startHighlight.setPivotX(0);
        this.startHighlight.setPivotY(0);

        this.endHighlight = findViewById(R.id.belsatro_navigation_block_end_highlight_view);
        this.endHighlight.setPivotX(0);
        this.endHighlight.setPivotY(0);

        // Lets the highlight cards and the item views draw outside their bounds without being cut
        // off.
        setClipChildren(false);
        setClipToPadding(false);

        BelsatroUtil.accessibility(this).disableAccessibility();
    }

    /**
     * Makes the number of item views equal the number of data entries. A negative difference
     * removes views from the front of viewList. That is fine because updateContent rebinds every
     * remaining view by index afterwards. A positive difference appends new views.
     */
    private void checkViewCount() {
        int sizeDiff = dataList.size() - viewList.size();
        if (sizeDiff != 0) {
            int orientation = getOrientation();
            for (int i = 0; i < Math.abs(sizeDiff); i++) {
                if (sizeDiff < 0) {
                    BelsatroNavigationView view = viewList.remove(0);
                    linearLayout.removeView(view);
                } else {
                    // Each new view takes the flags set earlier, such as text growth, orientation,
                    // size and padding. Setters called later do not reach views that already
                    // exist, except the click listener.
                    BelsatroNavigationView view = new BelsatroNavigationView(getContext());
                    view.setDefaultToMainFrameIfNoScreenOrFrame(true);
                    view.setTextIncreaseOnSelect(isIncreaseSizeEffectEnabled);
                    if (itemOrientation != null) {
                        view.setOrientation(itemOrientation);
                    } else {
                        view.setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                    }
                    view.setOnNavigationClickListener(onNavigationDataListener);
                    viewList.add(view);
                    LinearLayout.LayoutParams lp;
                    // A fixed size needs both dimensions. Otherwise, horizontal strips share the
                    // width equally by weight 1, and vertical strips give each item the full width
                    // and its own height.
                    if (itemWidth != null && itemHeight != null) {
                        lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                        view.setMinimumHeight(0);
                    } else {
                        if (getOrientation() == LinearLayout.HORIZONTAL) {
                            lp = new LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    1);
                        } else {
                            lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    // Padding is applied only when all four sides were set through setItemPadding.
                    if (itemPaddingLeft != null && itemPaddingTop != null && itemPaddingRight != null && itemPaddingBottom != null) {
                        BelsatroUtil.view(view).setPadding(
                                itemPaddingLeft,
                                itemPaddingTop,
                                itemPaddingRight,
                                itemPaddingBottom);
                    }

                    view.setCollectionIndex(i + 1);
                    view.setCollectionTotal(sizeDiff);

                    // Items are placed after the profile view and the header, if present.
                    int index = viewList.size() - 1;
                    if (profileView != null) {
                        index++;
                    }
                    if (header != null) {
                        index++;
                    }
                    // New views go after the existing items, matching their order in viewList.
                    // updateContent then rebinds them all by index.
                    linearLayout.addView(view, index, lp);
                }
            }
        }
    }

    /**
     * Adds the profile, header or footer at the given child index. Without layout params it makes
     * them fill across the strip and wrap along it. Existing params are forced to fill across, and
     * in a horizontal strip they also get weight 1.
     */
    private void internalAddHeader(@NonNull View view, int index) {
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view.getLayoutParams());
        int orientation = getOrientation();
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    orientation == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    orientation == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.weight = 1;
            }
        }
        linearLayout.addView(view, index, params);
    }

    /**
     * Each data mutator follows the same order: change dataList, resize the views with
     * checkViewCount, then rebind with updateContent. Skipping a step breaks the index pairing.
     */
    public void add(@NonNull BelsatroNavigationData data) {
        dataList.add(data);
        checkViewCount();
        updateContent();
    }

    public void addAll(@NonNull Collection<BelsatroNavigationData> dataList) {
        this.dataList.addAll(dataList);
        checkViewCount();
        updateContent();
    }

    /**
     * Blends the highlight between the current and the next page by the scroll offset. Example:
     * current left 0 and width 100, next left 100 and width 200, offset 0.5 gives width 150 at x
     * 50. On the last position there is no next view, so nothing moves.
     */
    private void moveHighlightHorizontal(int position, float positionOffset) {
        if (viewList.size() > (position + 1)) {
            View current = viewList.get(position);
            View next = viewList.get(position + 1);
            int width = (int) ((current.getMeasuredWidth() * (1 - positionOffset)) + (next.getMeasuredWidth() * positionOffset));
            int left = (int) ((int) (current.getLeft() * (1 - positionOffset)) + (next.getLeft() * positionOffset));

            startHighlight.getLayoutParams().width = width;
            startHighlight.requestLayout();
            startHighlight.setTranslationX(left);

            endHighlight.getLayoutParams().width = width;
            endHighlight.requestLayout();
            endHighlight.setTranslationX(left);

            // auto scroll logic
            if (horizontalScrollView.isHorizontalScrollBarEnabled()) {
                horizontalScrollView.smoothScrollTo(left - (getMeasuredWidth() / 4), 0);
            } else if (horizontalScrollView.isVerticalScrollBarEnabled()) {
                int half = getMeasuredHeight() / 2;
                if (horizontalScrollView.getScrollY() < half) {
                    horizontalScrollView.smoothScrollTo(left - half, 0);
                }
            }
        }
    }

    /**
     * Tweens the view's layout width from its measured width to toWidth. It returns at once while
     * a pager is paired, because moveHighlightHorizontal sets the width directly in that mode.
     */
    private void animateHighlightWidth(@NonNull final View view, @Px int toWidth) {
        if (viewPager != null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredWidth(), toWidth);
        animator.setDuration(previouslyHighlightedView != null ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().width = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }

    /**
     * Same as animateHighlightWidth, but for the height, which is used for vertical strips.
     */
    private void animateHighlightHeight(@NonNull final View view, @Px int toHeight) {
        if (viewPager != null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), toHeight);
        animator.setDuration(previouslyHighlightedView != null ? 300 : 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }

    /**
     * Slides highlightView to the item's position plus the inset. Example with padding 16: an item
     * at left 200 puts a horizontal bar at x 216, and an item at top 100 puts a vertical bar at y
     * 108.
     */
    public void animateHighlight(@NonNull View highlightView, @NonNull BelsatroNavigationView baseView) {
        if (viewPager != null) {
            return;
        }
        boolean isHorizontal = linearLayout.getOrientation() == LinearLayout.HORIZONTAL;
        final float offset;
        if (isHorizontal) {
            offset = baseView.getLeft() + highlightPadding;
        } else {
            offset = baseView.getTop() + highlightPadding / 2;
        }
        if (isHorizontal) {
            highlightView.animate()
                    .translationX(offset)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(previouslyHighlightedView != null ? 300 : 0)
                    .start();
        } else {
            highlightView.animate()
                    .translationY(offset)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(previouslyHighlightedView != null ? 300 : 0)
                    .start();
        }
    }

    /**
     * Removes every item view but leaves the profile view, header and footer in place.
     */
    public void clear() {
        dataList.clear();
        checkViewCount();
        updateContent();
    }

    /**
     * Replaces any earlier header. It is inserted after the profile view when there is one, so it
     * stays at child 0 or 1.
     */
    public void setHeader(@NonNull View header) {
        if (this.header != null) {
            linearLayout.removeView(this.header);
        }
        this.header = header;
        int position = 0;
        if (profileView != null) {
            position++;
        }
        internalAddHeader(header, position);
    }

    public void setFooter(@NonNull View footer) {
        if (this.footer != null) {
            linearLayout.removeView(this.footer);
        }
        int orientation = getOrientation();
        // In a vertical strip the footer is wrapped in an inflated container, and this.footer
        // holds the wrapper so the next setFooter removes the whole wrapper. The footer is then
        // appended at the current end of the strip, after all items.
        if (orientation == LinearLayout.VERTICAL) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.navigation_footer_layout, linearLayout, false);
            view.setOrientation(orientation);
            this.footer = view;

            FrameLayout frameLayout = view.findViewById(R.id.navigation_footer_frame);
            frameLayout.addView(footer);
        } else {
            this.footer = footer;
        }
        internalAddHeader(this.footer, linearLayout.getChildCount());
    }

    public boolean contains(@NonNull BelsatroNavigationData data) {
        return dataList.contains(data);
    }

    /**
     * Check {@link #setSelectedNavigationIndex(int)} for more information
     *
     * @return cachedSelectedIndex
     */
    public int getCachedSelectedIndex() {
        return cachedSelectedIndex;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return super.getLayoutParams();
    }

    /**
     * After checkViewCount the two sizes match. Taking the smaller one keeps updateContent from
     * indexing past either list.
     */
    public int getNavItemCount() {
        return Math.min(viewList.size(), dataList.size());
    }

    /**
     * Throws IndexOutOfBoundsException when the index is outside dataList, as does
     * getNavigationView for viewList.
     */
    public BelsatroNavigationData getNavigationData(int index) {
        return dataList.get(index);
    }

    public BelsatroNavigationView getNavigationView(int index) {
        return viewList.get(index);
    }

    public int getOrientation() {
        return linearLayout.getOrientation();
    }

    public boolean isEmpty() {
        return viewList.isEmpty();
    }

    /**
     * Removes the first equal entry, if there is one. Because views are trimmed from the front and
     * then rebound, the remaining views can show different data than before.
     */
    public void remove(@NonNull BelsatroNavigationData data) {
        dataList.remove(data);
        checkViewCount();
        updateContent();
    }

    public void setDefaultHeight(@Px int height) {
        defaultHeight = height;
    }

    /**
     * Stored only. It is applied to items created afterwards by checkViewCount, and only once all
     * four values are set.
     */
    public void setItemPadding(@Px int left, @Px int top, @Px int right, @Px int bottom) {
        this.itemPaddingLeft = left;
        this.itemPaddingTop = top;
        this.itemPaddingRight = right;
        this.itemPaddingBottom = bottom;
    }

    /**
     * Set a fixed size and orientation for newly created navigation items.
     * If either size is null, both sizes are cleared.
     *
     * @param navWidth    item width
     * @param navHeight   item height
     * @param orientation item orientation
     */
    public void setItemSize(Integer navWidth, Integer navHeight, Integer orientation) {
        // Both sizes are set together or cleared together, so checkViewCount never sees only one
        // fixed dimension. The orientation is stored as given, and null restores the default
        // opposite orientation.
        if (navWidth == null || navHeight == null) {
            itemWidth = null;
            itemHeight = null;
        } else {
            itemWidth = navWidth;
            itemHeight = navHeight;
        }
        itemOrientation = orientation;
    }

    /**
     * Set the width of the inner item container.
     *
     * @param maxWidth navigation block width in px
     */
    public void setMaxWidth(int maxWidth) {
        // Sets the inner LinearLayout's width through BelsatroUtil. This layout's own width is not
        // changed.
        BelsatroUtil.view(linearLayout).setViewWidth(maxWidth);
    }

    /**
     * Rebuilds the strip from block data. A null block is ignored. The order matters: style and
     * orientation are set before the profile check and before addAll, because the profile check
     * reads this.style and new items take their layout params from the current orientation.
     */
    public void setNavigationBlock(@Nullable BelsatroNavigationBlockData data) {
        if (data == null) {
            return;
        }
        clear();
        if (data.getOrientation() != null) {
            // Any orientation string other than "horizontal" gives a vertical strip, and a null
            // orientation keeps the current one.
            setOrientation(!data.getOrientation().equals("horizontal") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        setStyle(data.getStyle());

        if (!CTextUtils.isEmpty(data.getStartHighlightColor())) {
            startHighlightColor = ContestColors.parseColor(data.getStartHighlightColor());
        } else {
            startHighlightColor = null;
        }

        if (!CTextUtils.isEmpty(data.getEndHighlightColor())) {
            endHighlightColor = ContestColors.parseColor(data.getEndHighlightColor());
        } else {
            endHighlightColor = null;
        }

        // Add additional views
        if (profileView == null && style != null && "profile".equals(style.getModifier())) {
            profileView = new UserLoginProfileView(getContext());
            profileView.setParentStyle(style);
            internalAddHeader(profileView, 0);
        }
        if (data.getHeader() != null) {
            BelsatroArticleView view = new BelsatroArticleView(getContext());
            view.update(data.getHeader());
            setHeader(view);
        }
        if (data.getFooter() != null) {
            BelsatroArticleView view = new BelsatroArticleView(getContext());
            view.update(data.getFooter());
            setFooter(view);
        }
        if (data.getNavList() != null && !data.getNavList().isEmpty()) {
            addAll(data.getNavList());
        }
    }

    /**
     * Set the listener for navigation item clicks. It is also applied to existing items.
     *
     * @param onNavigationDataListener navigation data listener
     */
    public void setOnNavigationDataListener(OnNavigationDataListener onNavigationDataListener) {
        this.onNavigationDataListener = onNavigationDataListener;
        // Existing items are updated in place, and items created later receive the same listener
        // in checkViewCount.
        if (viewList != null && !viewList.isEmpty()) {
            for (BelsatroNavigationView view : viewList) {
                view.setOnNavigationClickListener(onNavigationDataListener);
            }
        }
    }

    /**
     * Set the orientation of this layout and of its existing items. To change the item sizes, call
     * {@link #setItemSize(Integer, Integer, Integer)}
     *
     * @param orientation orientation, Can be LinearLayout.HORIZONTAL or LinearLayout.VERTICAL
     */
    public void setOrientation(int orientation) {
        // Existing items get this same orientation value, while items created later follow the
        // itemOrientation rule in checkViewCount. Items are centred across the strip.
        linearLayout.setOrientation(orientation);
        if (viewList != null && !viewList.isEmpty()) {
            for (BelsatroNavigationView view : viewList) {
                view.setOrientation(orientation);
            }
        }
        linearLayout.setGravity(orientation == LinearLayout.HORIZONTAL ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);

        // Enables only the scroll bar along the strip. This flag is what moveHighlightHorizontal
        // checks before auto-scrolling.
        if (isScrollEnabled) {
            if (orientation == LinearLayout.HORIZONTAL) {
                horizontalScrollView.setHorizontalScrollBarEnabled(true);
                horizontalScrollView.setVerticalScrollBarEnabled(false);
            } else {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
                horizontalScrollView.setVerticalScrollBarEnabled(true);
            }
        }
    }

    /**
     * The flag applies at the next setOrientation. The scroll view is updated right away.
     */
    public void setScrollingEnabled(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
        horizontalScrollView.setScrollingEnabled(isScrollEnabled);
    }

    /**
     * Null, or data not found by equals, gives -1, which deselects every item and hides the
     * highlights. Only the first equal entry is selected.
     */
    public void setSelectedNavigation(@Nullable BelsatroNavigationData selected) {
        if (selected == null) {
            setSelectedNavigationIndex(-1);
        } else {
            int index = -1;
            for (int i = 0; i < dataList.size(); i++) {
                if (selected.equals(dataList.get(i))) {
                    index = i;
                    break;
                }
            }
            setSelectedNavigationIndex(index);
        }
    }

    /**
     * Selects the first item for which CTextUtils.isContains holds between the key and the item's
     * internal URL. An empty key, or no match, gives -1.
     */
    public void setSelectedNavigationByKey(@Nullable String key) {
        if (CTextUtils.isEmpty(key)) {
            setSelectedNavigationIndex(-1);
        } else {
            int index = -1;
            for (int i = 0; i < dataList.size(); i++) {
                if (CTextUtils.isContains(key, dataList.get(i).getInternalUrl())) {
                    index = i;
                    break;
                }
            }
            setSelectedNavigationIndex(index);
        }
    }

    /**
     * Set currently selected item
     *
     * @param index of the selected item in the list.
     */
    public void setSelectedNavigationIndex(int index) {
        // Repeating the current index does nothing while its item is shown selected. Items rebuilt
        // by clear or setNavigationBlock start unselected, so the same index selects them again.
        if (cachedSelectedIndex == index && (index < 0 || index >= viewList.size() || viewList.get(index).isSelected())) {
            return;
        }
        // An index outside the list leaves every view unselected and selectedView null, so
        // updateHighlights hides both bars.
        cachedSelectedIndex = index;
        BelsatroNavigationView selectedView = null;

        for (int i = 0; i < viewList.size(); i++) {
            BelsatroNavigationView view = viewList.get(i);
            if (view != null) {
                boolean selected = index == i;
                view.setSelected(selected);
                if (selected) {
                    selectedView = view;
                }
            }
        }
        updateHighlights(selectedView);
    }

    /**
     * Shows, sizes and moves the highlight bars for the selected view. If the view has not been
     * laid out yet (width 0), it waits for one layout pass. The listener removes itself first and
     * then retries, so it runs only once.
     */
    private void updateHighlights(@Nullable BelsatroNavigationView view) {
        if (view == null || (startHighlightColor == null && endHighlightColor == null)) {
            startHighlight.setVisibility(View.GONE);
            endHighlight.setVisibility(View.GONE);
            return;
        }

        if (view.getWidth() <= 0) {
            final BelsatroNavigationView finalView = view;
            view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    updateHighlights(finalView);
                }
            });
            return;
        }

        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if (startHighlightColor != null) {
            // Horizontal strips get a start bar along the top of the item and an end bar along the
            // bottom. Vertical strips get them on the left and right edges.
            if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                BelsatroUtil.view(startHighlight)
                        .setGravity(Gravity.TOP)
                        .setVisibility(View.VISIBLE);
                // Example: a 120 px item with padding 16 gives an 88 px bar. Placed at left plus
                // 16 by animateHighlight, it leaves 16 px on each side.
                animateHighlightWidth(startHighlight, width - highlightPadding * 2);
            } else {
                BelsatroUtil.view(startHighlight)
                        .setGravity(Gravity.LEFT)
                        .setVisibility(View.VISIBLE);
                // Example: a 60 px item with padding 16 gives a 44 px bar. Placed at top plus 8,
                // it leaves 8 px above and below.
                animateHighlightHeight(startHighlight, height - highlightPadding);
            }
            startHighlight.setCardBackgroundColor(startHighlightColor);
            animateHighlight(startHighlight, view);
        } else {
            startHighlight.setVisibility(View.GONE);
        }

        if (endHighlightColor != null) {
            if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                BelsatroUtil.view(endHighlight)
                        .setGravity(Gravity.BOTTOM)
                        .setVisibility(View.VISIBLE);
                animateHighlightWidth(endHighlight, width - highlightPadding * 2);
            } else {
                BelsatroUtil.view(endHighlight)
                        .setGravity(Gravity.RIGHT)
                        .setVisibility(View.VISIBLE);
                animateHighlightHeight(endHighlight, height - highlightPadding);
            }
            endHighlight.setCardBackgroundColor(endHighlightColor);
            animateHighlight(endHighlight, view);
        } else {
            endHighlight.setVisibility(View.GONE);
        }

        // Set last, so the sizing and moving calls above still used the 0 ms duration on the first
        // highlight.
        previouslyHighlightedView = view;
    }

    /**
     * Set currently selected item
     *
     * @param view of the item that will be set as 'Selected'.
     */
    public void setSelectedView(BelsatroNavigationView view) {
        // Compares by equals. A view that is not in viewList changes nothing.
        for (int i = 0; i < viewList.size(); i++) {
            BelsatroNavigationView child = viewList.get(i);
            if (child != null && child.equals(view)) {
                setSelectedNavigationIndex(i);
                return;
            }
        }
    }

    /**
     * Apply height, background color, padding, margin and accessibility data from the style.
     */
    public void setStyle(@Nullable BelsatroStyle style) {
        // The style engine is built before the null check, so a null style still yields the white
        // background fallback below.
        final StyleUtilEngine styleDataUtil = BelsatroUtil.style().setStyle(style);
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;
        BelsatroAccessibilityData accessibilityData = null;
        Integer height = null;
        this.style = style;
        if (this.style != null) {
            padding = style.getPadding();
            margin = style.getMargin();
            if (style.getHeight() > 0) {
                height = BelsatroUtil.view().dpToPx(style.getHeight());
            }
            accessibilityData = style.getAccessibility();
        }
        if (height != null) {
            // Writes to the existing layout params, so this must run after the layout has params,
            // for example once it has been added to a parent. A style height of 48 dp becomes
            // dpToPx(48). A height of zero or less falls back to defaultHeight.
            getLayoutParams().height = height;
        } else {
            getLayoutParams().height = defaultHeight;
        }
        BelsatroUtil.view(this).applyBackgroundColor(styleDataUtil.getBackgroundColor(Color.WHITE));
        // Padding, margin and accessibility are applied only when present. Earlier values are not
        // reset when a later style lacks them.
        if (padding != null) {
            BelsatroUtil.view(this).applyPadding(padding);
        }
        if (margin != null) {
            BelsatroUtil.view(this).applyMargin(margin);
        }
        if (accessibilityData != null) {
            BelsatroUtil.accessibility(this).setAccessibilityData(accessibilityData);
        }
        // Pushes the new style to every item view.
        updateContent();
    }

    /**
     * Binds each paired view to its data: it sets the parent style, a button config built from the
     * internal URL that carries the data, and accessibility position i+1 of the item count, with
     * the title as the description.
     */
    private void updateContent() {
        for (int i = 0; i < getNavItemCount(); i++) {
            BelsatroNavigationData data = dataList.get(i);
            BelsatroNavigationView view = viewList.get(i);
            view.setParentStyle(style);
            view.setButtonConfig(BelsatroButtonConfig.create(data.getInternalUrl()).setNavData(data));
            view.setButtonConfig(BelsatroButtonConfig.create(data.getInternalUrl()).setNavData(data));
            BelsatroUtil.accessibility(view)
                    .setCollectionPositionData(i + 1, getNavItemCount())
                    .setContentDescription(data.getTitle())
                    .setFocusable(true)
                    .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Set this layout to enable quick navigation to item currently selected on the paired viewPager2.
     * The highlight follows the page scroll.
     *
     * @param viewPager2 the pagerView that this layout will be navigating.
     */
    public void setViewPager(ViewPager2 viewPager2) {
        // Pairing the pager also replaces the click listener on all items. The animated highlight
        // paths then return early, and page scrolling positions the highlight through
        // onPageScrolled.
        viewPager = viewPager2;
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        setOnNavigationDataListener(onNavigateWithViewPager);
    }

    /**
     * Stored only. It is used at the next updateHighlights or animateHighlight.
     */
    public void setHighlightPadding(@Px int heightPadding) {
        this.highlightPadding = heightPadding;
    }

    /**
     * If enabled, newly created navigation items increase their text size when selected.
     *
     * @param increaseSizeOnSelect either true or false
     */
    public void setTextSizeIncreasesOnSelectEnabled(boolean increaseSizeOnSelect) {
        // Stored only. It reaches items created afterwards in checkViewCount.
        isIncreaseSizeEffectEnabled = increaseSizeOnSelect;
    }

    private ViewPager2 viewPager;
    /**
     * Ignores the clicked data and pages to cachedSelectedIndex, the last index given to
     * setSelectedNavigationIndex.
     */
    private final OnNavigationDataListener onNavigateWithViewPager = new OnNavigationDataListener() {
        @Override
        public void onNavigationClick(String trackingTitle, @Nullable BelsatroNavigationData data) {
            viewPager.setCurrentItem(cachedSelectedIndex, true);
        }

        @Override
        public void onHideNavigation(String internalKey) {

        }
    };

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels) {
            QLog.d(TAG, "position[%s] offset[%s] px[%s]", position, positionOffset, positionOffsetPixels);
            // Follows the drag continuously, blending the highlight's width and position between
            // the current page and the next one.
            moveHighlightHorizontal(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            QLog.d(TAG, "onPageSelected: %s", position);
            // Updates the item selection. Its highlight animations return early because a pager is
            // set, so the bar position stays with onPageScrolled.
            setSelectedNavigationIndex(position);
        }
    };
}

/*
 * Shows a slides field as a ViewPager2 backed by a LoopingFieldAdapter, with a page indicator and
 * timed auto-advance. update sizes the pager, hands the child fields to the adapter, moves the
 * pager near the middle of the looping range while keeping the current slide, and reads indicator
 * color and interval. Auto-advance is one autoSlide runnable posted on the pager;
 * scheduleAutoScroll cancels it first and reposts it only with more than one slide, a positive
 * interval, visibility, attachment and window focus. Scroll state, attach/detach and focus changes
 * cancel it or reschedule it through scheduleAutoScroll.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleContentViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.SlidesData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.PageIndicatorView;

import io.realm.RealmList;

import java.lang.ref.WeakReference;

/**
 * Holder for handle slides stack.
 *
 * Slides stack support:
 * - Auto-sliding of the content
 * - auto height from image ratios, or manually from style height
 */
public final class SlidesStackVH extends ArticleContentViewHolder {

    public final ViewPager2 pager;
    public final PageIndicatorView indicator;
    public final LoopingFieldAdapter adapter = new LoopingFieldAdapter();
    /**
     * True between attach and detach of the item view; nothing is posted while false.
     */
    public boolean attached;

    /**
     * Moves one page forward with animation; the huge adapter count lets it go on past the last
     * real slide.
     */
    public final Runnable autoSlide;

    public SlidesStackVH(@NonNull View itemView, ViewGroup parent) {
        super(itemView);
        // Field initializers run before this body, so both listeners exist here; removing first
        // keeps them from being registered twice.
        itemView.removeOnAttachStateChangeListener(attachStateChangeListener);
        itemView.addOnAttachStateChangeListener(attachStateChangeListener);
        itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        itemView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        this.pager = itemView.findViewById(R.id.slides_stack_view_pager);
        this.autoSlide = () -> {
            int currentItem = pager.getCurrentItem();
            pager.setCurrentItem(currentItem + 1, true);
        };
        this.indicator = itemView.findViewById(R.id.slides_stack_page_indicator);
        pager.setAdapter(adapter);
        BelsatroUtil.view().handleInnerViewPagerTouchIntercept(pager);

        final ViewPager2.OnPageChangeCallback lis = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle cancels the pending advance, and returning to idle, after a
                // swipe or after autoSlide itself, posts the next one, which is how the advance
                // repeats.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scheduleAutoScroll();
                } else {
                    pager.removeCallbacks(autoSlide);
                }
            }

            @Override
            public void onPageSelected(int position) {
                int realCount = adapter.getRealItemCount();
                // Reduces the huge pager position to a real slide index, e.g. position 745655 with
                // 3 slides selects page 2.
                int loopIndex = position % realCount;
                indicator.selectPage(loopIndex);
            }
        };

        adapter.clickTarget = new WeakReference<>(parent);
        pager.registerOnPageChangeCallback(lis);

        // disable accessibility scroll events of the inner recycler view
        BelsatroUtil.accessibility((RecyclerView) pager.getChildAt(0)).disableEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
    }

    private final View.OnAttachStateChangeListener attachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (v == itemView) {
                itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                itemView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                attached = true;
                scheduleAutoScroll();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (v == itemView) {
                itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                attached = false;
                pager.removeCallbacks(autoSlide);
            }
        }
    };

    public final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::setAutoScrolling;

    public final void setAutoScrolling(boolean window){
        if (!window) {
            // window is not in focus, do not start auto-rolling
            pager.removeCallbacks(autoSlide);
        } else {
            scheduleAutoScroll();
        }
    }

    public final void scheduleAutoScroll(){
        // Cancelling first keeps at most one advance pending, however often this is called.
        pager.removeCallbacks(autoSlide);
        if (adapter.getRealItemCount() > 1
                && intervalMs > 0
                && itemView.getWindowVisibility() == View.VISIBLE
                && attached
                && itemView.hasWindowFocus()
        ) {
            pager.postDelayed(autoSlide, intervalMs);
        }
    }

    /**
     * Delay between automatic advances in ms, from the slide duration, or 3000 when that is 0 or
     * slide data is missing.
     */
    public int intervalMs;
    @Override
    public final View getCentralView() {
        return itemView;
    }

    @Override
    public final void setSize(BelsatroStyle data) {
        // Apply the style size to the pager
        BelsatroUtil.view(pager).setViewSize(data);
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        // First set correct size
        int currentItem = 0;
        if (adapter.getRealItemCount() > 0) {
            // Saves the real slide index before new data arrives, e.g. 745655 with 3 slides gives
            // 2; it is restored after the position reset below.
            currentItem = pager.getCurrentItem() % adapter.getRealItemCount();
        }
        if (data != null) {
            BelsatroStyle style = data.getStyle();
            if (style != null) {
                adapter.gravity = BelsatroUtil.view().getGravity(style);
            }
        }
        final RealmList<ArticleFieldData> fields = data != null ? data.getFields() : null;
        if (fields != null && !fields.isEmpty()){
            final int height = data != null && data.getStyle() != null
                    ? data.getStyle().getHeight()
                    : -1;
            // A positive style height in dp wins; otherwise height comes from image ratios or
            // wraps content.
            if (height > 0) {
                BelsatroUtil.view(pager).setViewHeight(BelsatroUtil.view().dpToPx(height));
            } else { // automatically find the tighter fitting scale of images and apply it
                double minimumRatio = -1.0;
                for (ArticleFieldData field : fields) {
                    if("image".equalsIgnoreCase(field.getType())){
                        BelsatroImageData image = field.getImage();
                        double imageRatio = image != null ? image.getRatio() : -1.0;
                        // Keeps the smallest ratio, e.g. 1.5 and 1.2 give 1.2; a missing image
                        // sets -1, which the next image replaces, so only a missing last image
                        // forces wrap content.
                        if (minimumRatio < 0 || imageRatio < minimumRatio) {
                            minimumRatio = imageRatio;
                        }
                    } else {
                        minimumRatio = -1.0;
                        break; // only images are handled, let the view handle it
                    }
                }
                if (minimumRatio > 0.0) {
                    QLog.d("SlidesStackVH", "Sliding Stack images ratio: %.2f", minimumRatio);
                    BelsatroUtil.view(pager).setupViewHeight(minimumRatio);
                } else { // nothing found scale height to wrap
                    QLog.d("SlidesStackVH", "Sliding stack height WRAP CONTENT");
                    ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pager.setLayoutParams(layoutParams);
                }
            }
        }

        // Set new data
        adapter.setData(fields, false);

        // Half the item count, capped at Integer.MAX_VALUE / 1440 (1491308), e.g. 745654 while
        // looping, and 0 for one slide since 1 * 0.5 truncates to 0.
        final int perc50 = (int)(Math.min(Integer.MAX_VALUE / 1440, adapter.getItemCount()) * 0.50);
        final int realCount = adapter.getRealItemCount();

        if (realCount != 0) {
            // Rounds down to a multiple of realCount and adds the saved index so the same slide
            // stays selected, e.g. 3 slides and index 2 give 745653 + 2 = 745655.
            final int initPosition = perc50 - (perc50 % realCount) + currentItem;
            if (pager.getCurrentItem() != initPosition) {
                pager.setCurrentItem(initPosition, false);
            }
        }

        // Setup cache for new data
        if (pager.getOffscreenPageLimit() != adapter.getRealItemCount()) {
            // Keeps every real slide laid out offscreen; at least 1 because ViewPager2 rejects 0.
            pager.setOffscreenPageLimit(Math.max(realCount, 1));
        }

        // Refresh all pages after the position reset
        adapter.notifyDataSetChanged();

        boolean showBalls = data != null
                && data.getSlide() != null
                && data.getSlide().isShowBalls();
        indicator.setVisibility(showBalls ? View.VISIBLE : View.GONE);

        @ColorInt final int color;
        if (data == null
                || data.getStyle() == null
                || TextUtils.isEmpty(data.getStyle().getPrimaryColor())
        ){
            // Black when the style gives no primary color.
            color = Color.BLACK;
        }
        else {
            String hex = data.getStyle().getPrimaryColor();
            color = BelsatroUtil.color().hexToColor(hex);
        }
        indicator.setColor(color);

        SlidesData slide = data != null ? data.getSlide() : null;
        intervalMs = slide != null
                ? slide.getDuration()
                : 0;

        // Covers both missing slide data and a zero duration, so both use 3000 ms.
        if (intervalMs == 0) {
            intervalMs = 3000;
        }

        // Rescheduled last so the new interval and slide count apply.
        scheduleAutoScroll();
        indicator.setPageCount(adapter.getRealItemCount());
    }

}

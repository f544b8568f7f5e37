/*
 * Pins the section header of a child RecyclerView over the list. On layout or setEnabled, the
 * first RecyclerView child is found. If its adapter is an AdvancedAbstractAdapter, an item
 * decoration is installed whose onDrawOver runs on every draw pass. When the first visible adapter
 * position changes, that pass moves the matching header view out of its row into this frame
 * (stickHeader), and hands the previous one back to its row or detaches it (unStickHeader). It
 * then shifts the pinned header up with translationY while a lower header row overlaps it.
 * stickyHeader, currentStickedPosition and oldFirstPosition are shared across passes and reset by
 * clear().
 */
package com.belsatro.sdk.util.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroStickyHeaderFrame extends FrameLayout {

    private static final String TAG = "C-StickyHeaderFrame";

    /**
     * Adapter position of the first visible child at the last draw pass. It is -1 before the first
     * pass and after clear(), so the next pass always treats the top row as a new position.
     */
    private int oldFirstPosition = -1;
    private RecyclerView recyclerView;
    /**
     * Adapter position of the row whose header is pinned, or -1 when none is. unStickHeader only
     * acts when given this value.
     */
    private int currentStickedPosition = -1;
    private View stickyHeader;
    /**
     * Screen y of this frame's top, refreshed in onLayout; subtracting it from a child's screen y
     * gives the child's offset inside the frame.
     */
    private int viewTop;
    /**
     * Reused getLocationOnScreen buffer, so draw passes do not allocate.
     */
    private final int[] location = new int[2];
    /**
     * Background color the pinned header had before the override color was applied, or null when
     * no override is active; unStickHeader puts it back.
     */
    private Integer oldBgColor = null;

    private AdvancedAbstractAdapter<?, ?> adapter;

    public BelsatroStickyHeaderFrame(Context context) {
        this(context, null, -1);
    }

    public BelsatroStickyHeaderFrame(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BelsatroStickyHeaderFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Slides the pinned header up so the touching row pushes it off. With a 60px header and the
     * row top 20px below the frame top, diff is 40 and translationY becomes -40. A row 60px or
     * more below resets translation to 0.
     */
    private void calculateHeaderCollision(View touchedView) {
        if (stickyHeader == null || touchedView == null)
            return;

        final int stickyViewHeight = BelsatroUtil.view().getViewHeight(stickyHeader);

        touchedView.getLocationOnScreen(location);
        int y = location[1] - viewTop;
        if (y <= stickyViewHeight) {
            final int diff = Math.abs(stickyViewHeight - y);
            stickyHeader.setTranslationY(-diff); // Move up as much as stickyHeaderHeight - distance from touched view top coordinates.
        } else {
            stickyHeader.setTranslationY(0);
        }
    }

    /**
     * True only for a header row whose top lies within the pinned header's measured height from
     * the frame top, so the next header overlaps the pinned one. It is false whenever nothing is
     * pinned.
     */
    private boolean isTouchingStickyHeader(AdapterItem item, View touchedView) {
        final boolean isHeader = stickyHeader != null && item.isHeader;
        if (isHeader) {
            final int stickyViewHeight = stickyHeader.getMeasuredHeight();
            touchedView.getLocationOnScreen(location);
            int y = location[1] - viewTop;
            return y <= stickyViewHeight;
        }
        return false;
    }

    /**
     * Only onDrawOver does work; getItemOffsets keeps the default offsets.
     */
    private final RecyclerView.ItemDecoration itemDecorator = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            // Child 0 is the topmost laid-out row, and its adapter position decides which header
            // should be pinned.
            final View topChild = recyclerView.getChildAt(0);
            final int topChildPosition = recyclerView.getChildAdapterPosition(topChild);

            // Header switching runs only when the top position differs from the previous pass, so
            // redraws at the same position skip it.
            if (oldFirstPosition != topChildPosition) {
                // Scrolled to new position
                final AdapterItem headerItem = adapter.getHeaderForPosition(topChildPosition);
                final int headerPosition = adapter.getItemPosition(headerItem);

                // The header view is looked up by the header item's id; with no header item there
                // is no view to pin.
                View newHeaderView = headerItem != null ? adapter.getHeader(headerItem.id) : null;

                if (newHeaderView != null
                        && stickyHeader != null
                        && newHeaderView.hashCode() != stickyHeader.hashCode()) {
                    /* They are not the same view, so we unstick the current stuck header */
                    unStickHeader(currentStickedPosition);
                } else if (currentStickedPosition >= 0 && currentStickedPosition != headerPosition) {
                    /* Otherwise unstick only when the header position changed */
                    unStickHeader(currentStickedPosition);
                }

                /*
                 * Stick header view
                 */
                if (headerItem != null) {
                    // Nothing is re-pinned when this header position is already pinned. A negative
                    // position from getItemPosition skips pinning.
                    if (currentStickedPosition != headerPosition) {
                        if (headerPosition >= 0) {
                            stickHeader(headerPosition, newHeaderView);

                            // stickyHeader can still be null at this point
                            if (stickyHeader != null && oldFirstPosition < topChildPosition) {
                                // When scrolling down, the newly pinned header is drawn onto this
                                // pass's canvas at once. It is drawn between save and restore so
                                // later drawing sees the canvas unchanged.
                                c.save();
                                c.translate(0, 0);

                                // Draw stickyHeader view above all other views on the canvas
                                stickyHeader.draw(c);

                                c.restore();
                            }
                        }
                    }
                }
            }
            // Recorded after the switch, even when no header item was found, so the next pass
            // compares against this one.
            oldFirstPosition = topChildPosition;

            // Starts at 1 because child 0 sits under the pinned header. The first lower header row
            // that overlaps sets the offset and ends the pass. Each row before it that does not
            // overlap resets any leftover offset to 0.
            for (int i = 1; i < recyclerView.getChildCount(); i++) {
                // Children are matched to items as topChildPosition + i, so laid-out children are
                // taken to hold consecutive adapter positions.
                final AdapterItem item = adapter.getAdapterItem(topChildPosition + i);
                final View childView = recyclerView.getChildAt(i);
                if (isTouchingStickyHeader(item, childView)) {
                    calculateHeaderCollision(childView);
                    return;
                } else if (stickyHeader != null && stickyHeader.getTranslationY() != 0) {
                    stickyHeader.setTranslationY(0);
                }
            }
        }
    };

    /**
     * Only an AdvancedAbstractAdapter is accepted; any other adapter leaves this.adapter as it was
     * and installs nothing.
     */
    private void findAdapter() {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof AdvancedAbstractAdapter) {
                this.adapter = (AdvancedAbstractAdapter<?, ?>) adapter;
                setup();
            }
        }
    }

    /**
     * Called from onLayout and setEnabled, and only the first RecyclerView child is used. Once
     * found, it is not searched for again.
     */
    private void findRecycler() {
        if (recyclerView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof RecyclerView) {
                    recyclerView = (RecyclerView) v;
                    findAdapter();
                    return;
                }
            }
        } else if (adapter != recyclerView.getAdapter()) {
            findAdapter();
        }
    }

    private void removeFromParent(View v) {
        ViewGroup vg = (ViewGroup) v.getParent();
        if (vg != null)
            vg.removeView(v);
    }

    /**
     * When the parent is not the header row layout, the view is only detached. For a header row,
     * the move is posted to the row's queue so it runs after the current draw pass. The
     * translation is reset and the row height set to the header height before the view is
     * re-added.
     */
    private void restoreHeaderToAdapter(View headerView, ViewGroup parent) {
        if (parent == null || parent.getId() != R.id.recycler_header_row_layout) {
            removeFromParent(headerView);
        } else {
            // Insert header back to adapter with runnable.
            parent.post(() -> {
                // Restore translation y
                headerView.setTranslationY(0);

                // Remove sticky header from this parent
                removeFromParent(headerView);

                final ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = BelsatroUtil.view().getViewHeight(headerView);
                parent.setLayoutParams(params);
                parent.addView(headerView);

                QLog.i(TAG, "Returned to adapter");
            });
        }
    }

    /**
     * Marks the adapter as having sticky headers and registers clear() for the adapter's clear
     * event. The decoration is removed before it is added, so calling setup again for a new
     * adapter never installs it twice.
     */
    private void setup() {
        if (recyclerView != null && adapter != null) {
            adapter.setHasStickyHeaders(true);
            adapter.onClear(this::clear);
            recyclerView.removeItemDecoration(itemDecorator);
            recyclerView.addItemDecoration(itemDecorator);
        }
    }

    /**
     * Moves headerView from its row into this frame. A view already in this frame only has its
     * background refreshed. A null view leaves all state untouched.
     */
    private void stickHeader(int headerPosition, View headerView) {
        if (headerView == null) {
            return;
        }

        final int stickyViewHeight = BelsatroUtil.view().getViewHeight(headerView);

        final ViewGroup parent = (ViewGroup) headerView.getParent();

        if (parent != null && parent.equals(this)) {
            setupBackgroundOverride();
            return;
        }

        if (parent != null) {
            parent.removeView(headerView);
        }

        // Save parents old header view height before adding header view to this view
        BelsatroUtil.view(parent).setViewHeight(stickyViewHeight);

        // Adding at getChildCount() places the header last, so it draws above the RecyclerView.
        addView(headerView, getChildCount());
        BelsatroUtil.view(headerView).setViewHeight(stickyViewHeight);

        // State is set only after the move, so a null or skipped view leaves stickyHeader as it
        // was.
        stickyHeader = headerView;
        currentStickedPosition = headerPosition;

        setupBackgroundOverride();
    }

    /**
     * Ignores any position other than the pinned one. It searches the laid-out rows for the pinned
     * adapter position and returns the header to that row. If the row is not laid out, the header
     * is only detached.
     */
    private void unStickHeader(int position) {
        if (position != currentStickedPosition || stickyHeader == null) {
            return;
        }

        // We will return sticky header to the current position
        boolean restored = false;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            final int childPosition = recyclerView.getChildAdapterPosition(child);
            if (childPosition == position) {
                // The row's root view is cast to ViewGroup and becomes the header's target parent.
                final ViewGroup parent = (ViewGroup) child;

                restoreHeaderToAdapter(stickyHeader, parent);
                restored = true;
                break;
            }
        }

        if (!restored) {
            // Header row is not visible, so we will remove the header from this parent entirely
            removeFromParent(stickyHeader);
        }

        // Restores the background saved by setupBackgroundOverride while the reference is still
        // held.
        if (oldBgColor != null) {
            BelsatroUtil.view(stickyHeader).changeViewBackgroundColor(true, Color.TRANSPARENT, oldBgColor);
            oldBgColor = null;
        }

        stickyHeader = null;
        currentStickedPosition = -1;

        QLog.i(TAG, "[%d] unStickHeader", position);
    }

    /**
     * Unpins any header and resets oldFirstPosition so the next draw pass re-evaluates the top
     * header. setup registers it with the adapter.
     */
    public void clear() {
        unStickHeader(currentStickedPosition);
        oldFirstPosition = -1;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        findRecycler();
        // Refreshed on each layout so collision checks use the frame's current screen position.
        getLocationOnScreen(location);
        viewTop = location[1];
    }

    /**
     * Color put behind a pinned header whose background is missing or fully transparent; null
     * disables it. It is read only when a header is pinned, so a change takes effect at the next
     * pin.
     */
    private Integer stickyHeaderBackgroundOverride = null;

    public void setStickyHeaderBackgroundOverride(Integer stickyHeaderBackgroundOverride) {
        this.stickyHeaderBackgroundOverride = stickyHeaderBackgroundOverride;
    }

    /**
     * The conditions are checked now and again 50 ms later on the UI thread, since the header may
     * be pushed or unpinned in between. A header whose background is not a ColorDrawable is left
     * alone. With no background, bgColor stays 0, so oldBgColor becomes 0 and unpinning restores a
     * transparent background.
     */
    private void setupBackgroundOverride() {
        if (stickyHeaderBackgroundOverride != null && stickyHeader != null && stickyHeader.getTranslationY() == 0) {
            // Run after stickyview is set and has translation y set to 0
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                // Setup background if stickyHeaderBackgroundOverride is not null and item has transparent color.
                if (stickyHeader != null && stickyHeader.getTranslationY() == 0) {
                    Drawable bg = stickyHeader.getBackground();
                    if (bg == null || bg instanceof ColorDrawable) {
                        int bgColor = 0;
                        int alpha = 0;
                        if (bg != null) {
                            bgColor = ((ColorDrawable) bg).getColor();
                            alpha = Color.alpha(bgColor);
                        }

                        if (alpha == 0) {
                            oldBgColor = bgColor;
                            BelsatroUtil.view(stickyHeader).changeViewBackgroundColor(true, stickyHeaderBackgroundOverride, bgColor);
                        }
                    }
                }
            }, 50L);
        }
    }

    /**
     * Finds the recycler first when no onLayout has found it yet. Disabling stops pinning by
     * detaching the decoration.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        findRecycler();
        // Removing before adding keeps the decoration from being installed twice when enabled is
        // set repeatedly.
        if (enabled) {
            recyclerView.removeItemDecoration(itemDecorator);
            recyclerView.addItemDecoration(itemDecorator);
        } else {
            recyclerView.removeItemDecoration(itemDecorator);
        }
    }
}

/*
 * Spaces the cells of a RecyclerView grid so that every cell has equal padding and neighbouring
 * cells do not double it. Each cell always gets left and top padding. Only the last column gets
 * right padding, and only the trailing row gets bottom padding.
 */
package com.belsatro.sdk.util.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    private final float paddingDp;
    private final int columnCount;
    private final int itemOffset;

    public PaddingItemDecoration(float paddingDp, int columnCount, int itemOffset) {
        this.paddingDp = paddingDp;
        this.columnCount = columnCount;
        this.itemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // The first itemOffset adapter positions are left out of the column arithmetic, so with an
        // offset of 1 the adapter position 1 counts as grid position 0.
        int position = parent.getChildAdapterPosition(view) - itemOffset;
        int itemCount = layoutManager != null ? layoutManager.getItemCount()-itemOffset: 0;

        outRect.left = BelsatroUtil.view().dpToPx(paddingDp);
        outRect.top = BelsatroUtil.view().dpToPx(paddingDp);

        // With columnCount 3, grid position 5 gives 5 % 3 == 2, so it is in the last column and
        // gets right padding.
        if (position % this.columnCount == this.columnCount-1) {
            outRect.right = BelsatroUtil.view().dpToPx(paddingDp);
        }
        else {
            outRect.right = 0;
        }

        // With 7 items and 3 columns the threshold is 7 - 7 % 3 = 6, so only position 6, the lone
        // cell of the partial last row, gets bottom padding.
        if (position >= itemCount-itemCount % this.columnCount) {
            outRect.bottom = BelsatroUtil.view().dpToPx(paddingDp);
        }
        else {
            outRect.bottom = 0;
        }
    }
}

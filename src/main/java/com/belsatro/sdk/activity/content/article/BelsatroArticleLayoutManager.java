/*
 * A vertical linear layout manager that sizes its extra layout space from tagged children. It
 * finds the highest top and lowest bottom among child views tagged TRUE and asks RecyclerView to
 * lay out that much beyond each edge.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BelsatroArticleLayoutManager extends LinearLayoutManager {

    public BelsatroArticleLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public final void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);

        int vStart = 0;
        int vEnd = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child == null) continue;

            // Only children tagged TRUE under this key widen the extra layout space
            Object tag = child.getTag(1631698906);
            if(tag == null || !tag.equals(true)) continue;

            // Both bounds start at 0, so vStart only becomes negative when a tagged child's top is
            // above the list, and vEnd only grows past 0 for a tagged child's bottom.
            if(child.getTop() < vStart) {
                vStart = child.getTop();
            }
            if(child.getBottom() > vEnd) {
                vEnd = child.getBottom();
            }
        }
        // extraLayoutSpace[0] = Start extra layout space in pixels.
        extraLayoutSpace[0] = -vStart;
        // For example, a tagged child ending at 1500px in a 1200px-tall list gives 300px of end
        // space. With no tagged child below the bottom, the value is zero or negative. Both values
        // replace those set by the super call.
        vEnd = vEnd - getHeight();
        // extraLayoutSpace[1] = End extra layout space in pixels.
        extraLayoutSpace[1] = vEnd;
    }
}

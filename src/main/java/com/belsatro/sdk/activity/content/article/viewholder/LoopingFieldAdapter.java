/*
 * Adapter for looping slides: with two or more fields it reports Integer.MAX_VALUE items so a
 * pager can keep scrolling. createHolder wraps holders in a LoopWrapperVH when the parent is a
 * ViewPager2 or its inner RecyclerView, and bindHolder binds the inner holder, then applies
 * gravity and default size. Items without navigation forward clicks to clickTarget.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.article.ArticleContentAdapter;
import com.belsatro.sdk.activity.content.article.ArticleContentViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

/**
 * Adapter that repeats its fields endlessly when there is more than one of them.
 */
public final class LoopingFieldAdapter extends ArticleContentAdapter {

    /**
     * Held weakly so the adapter does not keep the outer view alive; SlidesStackVH sets it to its
     * parent view.
     */
    public WeakReference<View> clickTarget;
    
    public int gravity = Gravity.CENTER;

    @NonNull
    @Override
    public final ArticleContentViewHolder createHolder(@NonNull ViewGroup parent, @Nullable String viewType) {
        ArticleContentViewHolder holder = super.createHolder(parent, viewType);
        // wrap view holder only if parent is viewpager
        if (parent instanceof ViewPager2
                || (parent instanceof RecyclerView && parent.getParent() instanceof ViewPager2)
        ) {
            FrameLayout wrapper = new FrameLayout(parent.getContext());
            return new LoopWrapperVH(wrapper, holder);
        }
        return holder;
    }

    @Override
    public final void bindHolder(@NonNull ArticleContentViewHolder holder, @NonNull ArticleFieldData data) {
        if (holder instanceof LoopWrapperVH) {
            LoopWrapperVH wrapper = (LoopWrapperVH) holder;
            ViewGroup.LayoutParams params = wrapper.innerHolder.itemView.getLayoutParams();
            if (params != null) {
                ((FrameLayout.LayoutParams) params).gravity = gravity;
            }
            super.bindHolder(wrapper.innerHolder, data);

            // Set default size
            BelsatroUtil.view(wrapper.innerHolder.itemView).setViewSize(data.getStyle(), -1, -1);
        } else {
            super.bindHolder(holder, data);
        }

        if(data.getNavigation() == null) {
            BelsatroUtil.view(holder.itemView).setupRippleForeground(data.getStyle());
            holder.itemView.setOnClickListener(v -> {
                clickTarget.get().performClick();
            });
        }
    }

    @Override
    public final int getItemCount() {
        int realCount = getRealItemCount();
        // E.g. 3 fields give Integer.MAX_VALUE items, 1 field gives 1 and none give 0, so a single
        // slide does not loop.
        return realCount > 1 ? Integer.MAX_VALUE : realCount;
    }
}

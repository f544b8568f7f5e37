/*
 * Wraps another holder's view in a FrameLayout that fills its parent and centers the inner view,
 * so ViewPager2 pages get full-size items. The inner holder stays reachable for binding, and the
 * central view is taken from it.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.article.ArticleContentViewHolder;

/**
 * This viewholder wraps the content items loaded in looping slider
 */
public final class LoopWrapperVH extends ArticleContentViewHolder {

    public final ArticleContentViewHolder innerHolder;

    public LoopWrapperVH(@NonNull FrameLayout container, @NonNull ArticleContentViewHolder innerHolder) {
        super(container);
        this.innerHolder = innerHolder;
        // ViewPager2 requires each page to match the parent in both dimensions.
        container.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.addView(innerHolder.itemView, layoutParams);
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return innerHolder.getCentralView();
    }
}

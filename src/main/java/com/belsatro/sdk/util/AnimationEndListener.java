/*
 * One listener that works with both Animator and view Animation. Either end callback sets the
 * stored visibility on the view, and the start and repeat callbacks do nothing.
 */
package com.belsatro.sdk.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;

/**
 * Sets the view's visibility (GONE unless given) when a view animation or an animator ends.
 */
public class AnimationEndListener extends AnimatorListenerAdapter implements Animation.AnimationListener {
    private final View view;
    private final int goneAs;

    public AnimationEndListener(View view) {
        this(view, View.GONE);
    }

    /**
     * goneAs is passed to setVisibility as is; View.INVISIBLE, for example, hides the view but
     * keeps its space in the layout.
     */
    public AnimationEndListener(View view, int goneAs) {
        this.view = view;
        this.goneAs = goneAs;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A null view makes both end callbacks no-ops.
        if (view != null) view.setVisibility(goneAs);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (view != null) view.setVisibility(goneAs);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

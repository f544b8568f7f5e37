/*
 * Accessibility delegate for a RecyclerView that keeps a reference to the contest fragment. After
 * the default node setup, it calls o0 on the node info with null.
 */
package com.belsatro.sdk.activity.contest;

import R.z_2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

class BelsatroDefaultContestFragment$1 extends RecyclerViewAccessibilityDelegate {
    final BelsatroDefaultContestFragment fragment;

    public BelsatroDefaultContestFragment$1(final BelsatroDefaultContestFragment fragment, final RecyclerView recyclerView) {
        super(recyclerView);
        this.fragment = fragment;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, z_2 info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.o0(null);
    }
}

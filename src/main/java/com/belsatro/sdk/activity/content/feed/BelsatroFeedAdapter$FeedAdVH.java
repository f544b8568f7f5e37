package com.belsatro.sdk.activity.content.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.view.ad.BelsatroAdView;

class FeedAdVH extends RecyclerView.ViewHolder {
    final BelsatroAdView adView;

    public FeedAdVH(View itemView) {
        super(itemView);
        // The inflated root must itself be a BelsatroAdView, or this cast throws.
        this.adView = (BelsatroAdView) itemView;
    }
}

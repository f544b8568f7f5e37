/*
 * Holds one thumbnail feed row. The constructor looks up the card and the article view once, makes
 * the card background transparent and calls setThumbnails(true), so binding only has to apply
 * styles and content.
 */
package com.belsatro.sdk.activity.content.feed;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.material.card.MaterialCardView;

class ContentThumbnailVH extends RecyclerView.ViewHolder {
    final MaterialCardView cardView;
    final BelsatroArticleView articleView;

    public ContentThumbnailVH(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.article_thumbnail_row_card);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        articleView = itemView.findViewById(R.id.article_thumbnail_row_content_view);
        articleView.setThumbnails(true);
    }
}

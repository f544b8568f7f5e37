/*
 * Binds a feed of articles and ads into RecyclerView rows on top of AdvancedAbstractAdapter.
 * onCreateHolder inflates a thumbnail row for view types 0, 1, 2 and any unknown type, and an ad
 * row for type 4. onBindRowHolder then styles the thumbnail card from the article's thumbnail
 * style, or passes the shared adData to the ad view. itemSpacing and defaultElevation are shared
 * by every row and are read at bind time, so a change shows on the next bind.
 */
package com.belsatro.sdk.activity.content.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

public final class BelsatroFeedAdapter extends AdvancedAbstractAdapter {
    /**
     * Added as it is, with no dp conversion, to the row and header margins set below.
     */
    public int itemSpacing = -1;
    public int defaultElevation;
    /**
     * The single ad source given to every ad row, once at creation and again at each bind.
     */
    public AdData adData;

    public BelsatroFeedAdapter() {
        // Reads from the settings context, so BelsatroSettings must have its context before the
        // adapter is built.
        defaultElevation = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_feed_default_elevation);
    }

    // NOTE! The margin is applied by the adapter!
    public void applyThumbnailStyle(ContentThumbnailVH holder, BelsatroStyle style, int position) {
        // A null style leaves margin, padding and colour null, so the card takes the zero-margin,
        // zero-padding and flat branches.
        BelsatroRectangle margin = null;
        BelsatroRectangle padding = null;
        String bgColor = null;
        if (style != null) {
            margin = style.getMargin();
            padding = style.getPadding();
            bgColor = style.getBgColor();
        }
        ViewUtilEngine engine = (BelsatroUtil.view(holder.cardView));
        if (margin != null) {
            // Example: with a 4 dp margin on every side and itemSpacing 10, row 0 gets a top of
            // dpToPx(4)+10 and a bottom of dpToPx(4)+10. Later rows get only dpToPx(4) on top, so
            // the gap between rows comes from the bottom term.
            engine.setMargin(
                    BelsatroUtil.view().dpToPx(margin.getLeft()),
                    BelsatroUtil.view().dpToPx(margin.getTop()) + (position == 0 ? itemSpacing : 0),
                    BelsatroUtil.view().dpToPx(margin.getRight()),
                    BelsatroUtil.view().dpToPx(margin.getBottom()) + itemSpacing);
        } else {
            // With no style margin only itemSpacing is used: row 0 gets it above and below, and
            // every other row gets it only below.
            engine.setMargin(
                    0,
                    (position == 0 ? itemSpacing : 0),
                    0,
                    itemSpacing);
        }
        if (padding != null) {
            engine.setPadding(
                    BelsatroUtil.view().dpToPx(padding.getLeft()),
                    BelsatroUtil.view().dpToPx(padding.getTop()),
                    BelsatroUtil.view().dpToPx(padding.getRight()),
                    BelsatroUtil.view().dpToPx(padding.getBottom()));
        } else {
            engine.setPadding(0);
        }
        // An empty colour string counts as no background, and then the radius and elevation are
        // set to zero so the card draws flat.
        if (bgColor != null && !bgColor.isEmpty()) {
            // NOTE! The padding and margins are done before this!
            engine.applyRadiusBackground(style);
        } else {
            holder.cardView.setRadius(0f);
            holder.cardView.setElevation(0f);
        }
    }

    @Override
    public void onBindHeaderVH(EmptyHeaderViewHolder holder, int position, View headerView) {
        super.onBindHeaderVH(holder, position, headerView);
        // Gives the header a bottom gap of itemSpacing and no other margin.
        BelsatroUtil.view(holder.itemView).setMargin(0, 0, 0, itemSpacing);
    }

    @Override
    public void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object item) {
        // The cast runs before the view type is checked, so every item, ad rows included, must be
        // a BelsatroArticleData or null.
        BelsatroArticleData articleData = (BelsatroArticleData) item;
        // Types 0, 1 and 2 set the elevation, style the card and update the article view, while a
        // null item or a holder of another class leaves the row untouched. Type 4 updates the ad
        // view with adData and the position, and any other type binds nothing.
        switch (getItemViewType(position)) {
            case 1:
            case 2:
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH h = (ContentThumbnailVH) holder;
                    if (articleData != null) {
                        applyThumbnailStyle(h, articleData.getThumbnailStyle(), position);
                        h.cardView.setCardElevation(defaultElevation);
                        h.articleView.update(articleData);
                    }
                }
                break;
            case 0:
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH h = (ContentThumbnailVH) holder;
                    if (articleData != null) {
                        h.cardView.setCardElevation(defaultElevation);
                        applyThumbnailStyle(h, articleData.getThumbnailStyle(), position);
                        h.articleView.update(articleData);
                    }
                }
                break;
            case 4:
                QLog.d("BelsatroFeedAdapter", "Binding ad... at position %d", position);
                if (holder instanceof FeedAdVH) {
                    FeedAdVH vh = (FeedAdVH) holder;
                    vh.adView.update(adData, position);
                }
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
            case 1:
            case 2:
                View thumbnailRow = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_thumbnail_row, parent, false);
                return new ContentThumbnailVH(thumbnailRow);
            case 4:
                FeedAdVH vh = new FeedAdVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.belsatro_ad_content, parent, false));
                // The ad view receives adData once here, and onBindRowHolder passes it again with
                // the position on each bind.
                vh.adView.create(adData);
                return vh;
        }
        // An unknown view type falls back to a thumbnail row, so every type gets a holder.
        View thumbnailRow = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.article_thumbnail_row, parent, false);
        return new ContentThumbnailVH(thumbnailRow);
    }
}

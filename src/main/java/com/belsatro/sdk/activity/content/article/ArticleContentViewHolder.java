/*
 * Base class for every article row holder. Subclasses name the central view that the adapter
 * styles and attaches clicks to, and may override update to fill it from a field. The thumbnail
 * flag is stored for subclasses, and setSize sizes the whole item view, not just the central view,
 * from the style.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ArticleContentViewHolder extends RecyclerView.ViewHolder {

    private boolean thumbnail;

    public ArticleContentViewHolder(View itemView) {
        super(itemView);
    }

    public abstract View getCentralView();

    public void update(ArticleFieldData data) {}

    public boolean isThumbnail() {
        return thumbnail;
    }

    public void setSize(BelsatroStyle style) {
        BelsatroUtil.view(itemView).setViewSize(style);
    }

    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

}

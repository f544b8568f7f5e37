/*
 * Shows a web embed field: the holder finds its BelsatroWebEmbedView once, makes its background
 * transparent, and on each update hands the field's web content to the view's update.
 */
package com.belsatro.sdk.activity.content.article;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

public final class WebEmbedVH extends ArticleContentViewHolder {

    public final BelsatroWebEmbedView webView;

    public WebEmbedVH(@NonNull View itemView) {
        super(itemView);
        this.webView = itemView.findViewById(R.id.belsatro_web_content_web_embed_view);
        // Transparent so whatever lies behind the view shows where the page itself draws nothing.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return webView;
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        BelsatroWebContent webData = data.getWebData();
        webView.update(webData);
    }

}

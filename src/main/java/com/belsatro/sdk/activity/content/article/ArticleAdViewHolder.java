package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;

public final class ArticleAdViewHolder extends ArticleContentViewHolder {

    public final BelsatroAdView adView;

    public ArticleAdViewHolder(View itemView) {
        super(itemView);
        // The item view itself must be a BelsatroAdView. Any other layout root throws
        // ClassCastException here.
        this.adView = (BelsatroAdView) itemView;
    }

    @Override
    public final View getCentralView() {
        return adView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        // The adapter position is passed along with the field's ad data.
        adView.update(data.getAd(), getBindingAdapterPosition());
    }
}

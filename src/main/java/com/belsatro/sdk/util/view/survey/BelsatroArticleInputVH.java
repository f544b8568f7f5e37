/*
 * A view holder for an article "input" field. It casts its item view to SurveyInputView and, on
 * each update, forwards the field with the article key and the style fixed at construction.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;

import com.belsatro.sdk.activity.content.article.ArticleContentViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * Article row of an "input" field (layout belsatro_article_input_field, a SurveyInputView); the
 * article key is the survey the answers belong to.
 */
public class BelsatroArticleInputVH extends ArticleContentViewHolder {
    private final SurveyInputView inputView;
    private final String articleKey;
    private final BelsatroStyle style;

    public BelsatroArticleInputVH(View itemView, String articleKey, BelsatroStyle style) {
        super(itemView);
        // The item view must be a SurveyInputView, or this cast throws ClassCastException.
        this.inputView = (SurveyInputView) itemView;
        this.articleKey = articleKey;
        this.style = style;
    }

    @Override
    public View getCentralView() {
        return inputView;
    }

    @Override
    public void update(ArticleFieldData data) {
        inputView.update(data, articleKey, style);
    }
}

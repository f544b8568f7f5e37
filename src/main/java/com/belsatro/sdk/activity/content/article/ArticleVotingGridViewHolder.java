/*
 * Binds an inline voting grid found in the inflated layout, which is also the central view. update
 * passes the contest key and the field's style to the grid only when the field has a contest with
 * a non-empty key. Otherwise the grid is left untouched and keeps whatever content it already had.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingGridView;

public final class ArticleVotingGridViewHolder extends ArticleContentViewHolder {

    public final BelsatroInlineVotingGridView gridView;

    public ArticleVotingGridViewHolder(View itemView) {
        super(itemView);
        gridView = itemView.findViewById(R.id.content_row_reaction_grid_view);
    }

    @Override
    public final View getCentralView() {
        return gridView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        String contestKey = data.getContest() != null ? data.getContest().getKey() : null;
        if(!CTextUtils.isEmpty(contestKey)) {
            gridView.setContent(contestKey, data.getStyle());
        }
    }
}

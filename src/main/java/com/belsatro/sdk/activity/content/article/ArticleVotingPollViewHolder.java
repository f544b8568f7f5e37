/*
 * Binds an inline voting poll view found in the inflated layout, which is also the central view.
 * update hands the poll the contest key and the field's style only when the field has a contest
 * with a non-empty key. A missing contest or an empty key leaves the poll untouched, with whatever
 * content it already had.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingPollView;

public final class ArticleVotingPollViewHolder extends ArticleContentViewHolder {

    public final BelsatroInlineVotingPollView pollView;

    public ArticleVotingPollViewHolder(@NonNull View itemView) {
        super(itemView);
        pollView = itemView.findViewById(R.id.content_row_reaction_poll_view);
    }

    @Override
    public final View getCentralView() {
        return pollView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        String contestKey = data.getContest() != null ? data.getContest().getKey() : null;
        if(!CTextUtils.isEmpty(contestKey)) {
            pollView.setContent(contestKey, data.getStyle());
        }
    }
}

/*
 * Binds an inline voting view found in the inflated layout, which is also the central view. On
 * each bind the view's height is reset to wrap content. Then, only when the field has a contest
 * with a non-empty key, the key and the field's style are passed to the view; otherwise its
 * content is left as it was.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingView;

public final class ArticleVotingViewHolder extends ArticleContentViewHolder {

    public final BelsatroInlineVotingView votingView;

    public ArticleVotingViewHolder(@NonNull View itemView) {
        super(itemView);
        this.votingView = itemView.findViewById(R.id.content_row_reaction_view);
    }

    @Override
    public final View getCentralView() {
        return votingView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        // Runs before the contest check, so the height is reset even when no contest key is set.
        votingView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        String contestKey = data.getContest() != null ? data.getContest().getKey() : null;
        if(!CTextUtils.isEmpty(contestKey)) {
            votingView.setContent(contestKey, data.getStyle());
        }
    }
}

/*
 * Holds a topic follow button found in the inflated layout. The button is the central view the
 * adapter styles, and update passes it the field's follow data and style. The adapter skips its
 * radius background for this holder.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;

public final class ArticleFollowViewHolder extends ArticleContentViewHolder {

    public final TopicFollowButton followButton;

    public ArticleFollowViewHolder(View itemView) {
        super(itemView);
        this.followButton = itemView.findViewById(R.id.follow_content);
    }

    @Override
    public final View getCentralView() {
        return followButton;
    }

    @Override
    public final void update(ArticleFieldData data) {
        followButton.update(data.getFollow(), data.getStyle());
    }
}

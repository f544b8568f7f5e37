/*
 * Wraps a participant view created in code, which is both the item view and the central view.
 * update takes the skin from the style's modifier, or null when there is no style. It passes the
 * style to addParentStyle with 2, then hands the field's contest, participant and skin to the
 * view.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

public final class ArticleParticipantViewHolder extends ArticleContentViewHolder {

    public final BelsatroParticipantView participantView;

    public ArticleParticipantViewHolder(BelsatroParticipantView participantView) {
        super(participantView);
        this.participantView = participantView;
    }

    @Override
    public final View getCentralView() {
        return participantView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        BelsatroStyle style = data.getStyle();
        String skin = style != null ? style.getModifier() : null;
        participantView.addParentStyle(2, style);
        participantView.update(data.getContest(), data.getParticipant(), skin);
    }
}

/*
 * Binds one article field to a button: the field's text is rendered as HTML into it, then its
 * style sets the gravity and the text styling. Gravity comes from the style only when it names
 * one.
 */
package com.belsatro.sdk.activity.content.article;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public final class ArticleButtonViewHolder extends ArticleContentViewHolder {

    public final AppCompatButton button;

    public ArticleButtonViewHolder(View itemView) {
        super(itemView);
        this.button = itemView.findViewById(R.id.button_content);
    }

    @Override
    public final View getCentralView() {
        return button;
    }

    @Override
    public final void update(ArticleFieldData data) {
        BelsatroUtil.text(button)
                .html(data.getText());

        BelsatroStyle style = data.getStyle();
        // A null style, or a style with an empty gravity string, gives centered text.
        int gravity = style != null && !TextUtils.isEmpty(style.getGravity())
                ? BelsatroUtil.view().getGravity(style)
                : Gravity.CENTER;
        button.setGravity(gravity);
        BelsatroUtil.text(button).style(style);
    }

}

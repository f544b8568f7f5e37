/*
 * Shows a text field: the holder finds the BelsatroTextView in its item view once, and each update
 * hands the whole field data to that view's bindData.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

public final class TextContentVH extends ArticleContentViewHolder {

    public final BelsatroTextView textView;

    public TextContentVH(@NonNull View itemView) {
        super(itemView);
        // Looked up once here; every later bind reuses it.
        this.textView = itemView.findViewById(R.id.text_content);
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return textView;
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        textView.bindData(data);
    }
}

/*
 * Lays out a field's nested fields as children of one FrameLayout, with one holder and one child
 * view per index, reusing holders across binds. Each bind walks the field list. At each index it
 * keeps the existing holder when that holder is recyclable and its tag matches the field's type;
 * otherwise it builds a new holder through the adapter's createHolder and swaps its view into that
 * slot. Every field is bound through the adapter's bindHolder, and holders and views past the new
 * field count are removed afterwards.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

import java.util.ArrayList;
import java.util.List;

public final class ArticleRelativeStackViewHolder extends ArticleContentViewHolder {

    public final ArticleContentAdapter adapter;
    public final FrameLayout container;
    public final ArrayList<ArticleContentViewHolder> childHolders = new ArrayList<>();

    public ArticleRelativeStackViewHolder(ArticleContentAdapter adapter, FrameLayout container) {
        super(container);
        this.adapter = adapter;
        this.container = container;
    }

    @Override
    public final View getCentralView() {
        return itemView;
    }

    @Override
    public final void update(ArticleFieldData data) {
        List<ArticleFieldData> fields = data.getFields();
        int count;

        // count ends at the number of fields, or at 0 when fields is null, in which case every
        // holder and view is removed below.
        for(count = 0; fields != null && count < fields.size(); count++) {
            ArticleFieldData field = fields.get(count);
            // Null fields still take up an index, and whatever holder and view sit at that index
            // are left as they are. A missing slot gets a null holder and an empty view.
            if(field == null) {
                if(childHolders.size() <= count) {
                    childHolders.add(null);
                    container.addView(new View(container.getContext()));
                }
                continue;
            }

            ArticleContentViewHolder holder = null;
            if(childHolders.size() > count && childHolders.get(count) != null) {
                ArticleContentViewHolder childHolder = childHolders.get(count);
                Object tag = childHolder.itemView.getTag(R.string.article_field_type);
                // Reuse needs a recyclable holder whose tag equals the field's raw type; for
                // example, an "image" holder is kept for an "image" field but replaced for a
                // "text" one.
                if(childHolder.isRecyclable() && tag != null && tag.toString().equals(field.getType())) {
                    holder = childHolder;
                }
            }
            if(holder == null) {
                holder = adapter.createHolder(container,ArticleContentAdapter.resolveViewType(field));
                holder.itemView.setTag(R.string.article_field_type, field.getType());
                if(childHolders.size() > count) {
                    childHolders.set(count, holder);
                } else {
                    childHolders.add(holder);
                }

                // The old view at this index is removed first so the new view takes exactly its
                // slot and the following children keep their indices.
                if(container.getChildCount() > count) {
                    container.removeViewAt(count);
                }
                container.addView(holder.itemView, count);
            }
            adapter.bindHolder(holder, field);
        }
        // Remove extra holders
        while (count < childHolders.size()) {
            childHolders.remove(count);
        }
        // Remove extra added views
        if(count < container.getChildCount()) {
            container.removeViews(count, container.getChildCount() - count);
        }

    }

}

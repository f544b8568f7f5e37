/*
 * Renders a container field by binding each non-null child field into a child holder inside one
 * LinearLayout, reusing holders where it can. update sets orientation and gravity, then calls
 * bindField once per child in order, and finally trimFieldsFrom drops leftovers from an earlier,
 * longer bind. The holders list and the layout's children are kept in step by index, so the holder
 * at position n owns the n-th child view, and both bindField and trimFieldsFrom rely on that
 * pairing.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for stack container fields. A vertical_stack is laid out vertically, other stacks horizontally.
 * Creates child views for each field in fields[].
 */
public final class FieldStackVH extends ArticleContentViewHolder {

    /**
     * Supplies createHolder and bindHolder for the child fields, so each child type is built and
     * bound as it would be at top level.
     */
    public final ArticleContentAdapter adapter;
    public final LinearLayout contentLayout;
    /**
     * Child holders from the last bind, one per bound position, in the same order as
     * contentLayout's children.
     */
    public final ArrayList<ArticleContentViewHolder> holders = new ArrayList<>();

    public FieldStackVH(@NonNull ArticleContentAdapter adapter, @NonNull View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.contentLayout = itemView.findViewById(R.id.stack_content);
    }

    @Nullable
    @Override
    public final View getCentralView() {
        return contentLayout;
    }

    @Override
    public final void update(@NonNull ArticleFieldData data) {
        boolean verticalFlow = data.getType().equals("vertical_stack");
        if (verticalFlow) {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Apply container gravity from style
        BelsatroStyle style = data.getStyle();
        // With no style the gravity falls back to 0, so a reused holder does not keep the gravity
        // of an earlier field.
        int gravity = style != null ? BelsatroUtil.view().getGravity(style) : 0;
        contentLayout.setGravity(gravity);

        List<ArticleFieldData> fields = data.getFields();
        // A null entry is skipped and takes no position, so holders and child views stay
        // index-aligned with the non-null fields.
        int pos = 0;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            ArticleFieldData field = fields.get(i);
            if (field == null) {
                continue;
            }
            bindField(field, pos++);
        }
        // Holders and child views past the bound field count are dropped. With no fields,
        // everything is removed.
        int trimFrom = pos;
        trimFieldsFrom(trimFrom);
    }

    public final ArticleContentViewHolder bindField(@NonNull ArticleFieldData field, int pos) {
        ArticleContentViewHolder holderToUse = null;
        // The holder at this position is reused only if it is recyclable and tagged with the same
        // field type, e.g. a text holder at pos 1 now given an image field is replaced.
        if (holders.size() > pos) {
            holderToUse = holders.get(pos);
            Object viewType = holderToUse.itemView.getTag(R.string.article_field_type);
            if (!holderToUse.isRecyclable()
                    || viewType == null || !viewType.toString().equals(field.getType())) {
                holderToUse = null;
            }
        }

        if (holderToUse == null) {
            holderToUse = adapter.createHolder(contentLayout, ArticleContentAdapter.resolveViewType(field));
            // This tag is what the reuse check reads on the next bind.
            holderToUse.itemView.setTag(R.string.article_field_type, field.getType());

            // pos never exceeds holders.size() here, because update binds positions in order from
            // 0, so this either replaces in place or appends.
            if (holders.size() > pos) {
                holders.set(pos, holderToUse);
            } else {
                holders.add(holderToUse);
            }

            // The old child at pos is removed before the new view is inserted there, so the
            // following children keep their indices.
            if (contentLayout.getChildCount() > pos) {
                contentLayout.removeViewAt(pos);
            }
            contentLayout.addView(holderToUse.itemView, pos);
        }

        // Runs for reused and new holders alike, so content is refreshed on every update.
        adapter.bindHolder(holderToUse, field);
        return holderToUse;
    }

    public final void trimFieldsFrom(int pos) {
        // Removing at pos shifts later entries down, so the loop ends once the list is exactly pos
        // long.
        while (pos < holders.size()) {
            holders.remove(pos);
        }
        if (pos < contentLayout.getChildCount()) {
            contentLayout.removeViews(pos, contentLayout.getChildCount() - pos);
        }
    }
}

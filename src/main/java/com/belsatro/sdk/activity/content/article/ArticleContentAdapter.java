/*
 * Turns a list of article fields into RecyclerView rows. setData maps each field's type string to
 * an int view type. onCreateHolder maps that int back to a string, and createHolder builds the
 * matching holder. bindHolder then applies the shared style work to the holder's central view
 * before passing the field to the holder's own update. Stack holders keep a reference to this
 * adapter and call createHolder and bindHolder themselves for nested fields. The thumbnail flag,
 * article key and style are adapter-wide state read when holders are created or bound.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.viewholder.ImageContentVH;
import com.belsatro.sdk.activity.content.article.viewholder.SlidesStackVH;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.survey.BelsatroArticleInputVH;

import io.realm.RealmList;

import java.util.Arrays;
import java.util.List;

public class ArticleContentAdapter extends AdvancedAbstractAdapter<ArticleFieldData, RecyclerView.ViewHolder> {

    /**
     * The int view types are indices into this list, so reordering it changes the ints used by
     * setData and onCreateHolder.
     */
    public static final List<String> viewTypes = Arrays.asList("text", "image", "video", "button",
            "horizontal_stack", "vertical_stack", "relative_stack", "slides_stack", "contest_inline",
            "contest_inline_poll", "contest_inline_grid", "participant", "vertical_stack_scrollable",
            "horizontal_stack_scrollable", "input", "ad", "follow", "web");

    /**
     * Set by setData and pushed into each holder both when it is created and again on every bind.
     */
    public boolean thumbnail;
    /**
     * Passed only to input holders, and only when they are created, so a later change does not
     * reach input holders that already exist.
     */
    public String articleKey;
    /**
     * Like articleKey, this reaches only input holders, at creation.
     */
    public BelsatroStyle style;

    /**
     * Maps a field to a key in viewTypes. Stacks flagged scrollable get the scrollable key, so a
     * scrollable "vertical_stack" becomes "vertical_stack_scrollable" (index 12) and is built from
     * the scrollable layout. A null type returns null, which setData drops because viewTypes
     * contains no null.
     */
    public static String resolveViewType(ArticleFieldData data) {
        String type = data.getType();
        if(type == null) return null;

        if(type.equals("vertical_stack") && data.isScrollable()) return "vertical_stack_scrollable";
        if(type.equals("horizontal_stack") && data.isScrollable()) return "horizontal_stack_scrollable";
        return type;
    }

    /**
     * Builds the holder for a resolved type string. It is called by onCreateHolder and also by
     * stack holders for nested fields, so a null type or one outside viewTypes can arrive here.
     * Both fall back to a text holder, and "text" itself also lands in the default branch.
     */
    public ArticleContentViewHolder createHolder(ViewGroup parent, String type) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if(type == null) {
            return new TextContentVH(inflater.inflate(R.layout.belsatro_text_content, parent, false));
        }
        ArticleContentViewHolder holder;
        switch (type) {
            case "image":
                holder = new ImageContentVH(inflater.inflate(R.layout.belsatro_image_content, parent, false));
                break;
            // Built in code rather than inflated, at full width and a fixed height of 200dp
            // converted to pixels.
            case "video":
                BelsatroVideoView view = new BelsatroVideoView(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(200)));
                holder = new VideoContentVH(view);
                break;
            case "button":
                holder = new ArticleButtonViewHolder(inflater.inflate(R.layout.belsatro_button_content, parent, false));
                break;
            case "horizontal_stack":
            case "vertical_stack":
                holder = new FieldStackVH(this, inflater.inflate(R.layout.belsatro_stack_content, parent, false));
                break;
            // A bare FrameLayout created in code; the relative stack holder adds the child views
            // into it, where they overlay each other.
            case "relative_stack":
                holder = new ArticleRelativeStackViewHolder(this, new FrameLayout(context));
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case "slides_stack":
                holder = new SlidesStackVH(inflater.inflate(R.layout.slides_stack, parent, false), parent);
                break;
            case "contest_inline":
                holder = new ArticleVotingViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_content, parent, false));
                break;
            case "contest_inline_poll":
                holder = new ArticleVotingPollViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_poll_layout, parent, false));
                break;
            case "contest_inline_grid":
                holder = new ArticleVotingGridViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_grid_content, parent, false));
                break;
            // The participant view is created in code and serves as the item view itself, sized to
            // wrap its content.
            case "participant":
                holder = new ArticleParticipantViewHolder(new BelsatroParticipantView(context));
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            // The scrollable variants use the same stack holder as the plain stacks and differ
            // only in the inflated layout.
            case "vertical_stack_scrollable":
                holder = new FieldStackVH(this, inflater.inflate(R.layout.belsatro_vertical_stack_content_scrollable, parent, false));
                break;
            case "horizontal_stack_scrollable":
                holder = new FieldStackVH(this, inflater.inflate(R.layout.belsatro_horizontal_stack_content_scrollable, parent, false));
                break;
            case "input":
                holder = new BelsatroArticleInputVH(inflater.inflate(R.layout.belsatro_article_input_field, parent, false), articleKey, style);
                break;
            case "ad":
                holder = new ArticleAdViewHolder(inflater.inflate(R.layout.belsatro_ad_content, parent, false));
                break;
            case "follow":
                holder = new ArticleFollowViewHolder(inflater.inflate(R.layout.belsatro_follow_content, parent, false));
                break;
            case "web":
                holder = new WebEmbedVH(inflater.inflate(R.layout.belsatro_web_content, parent, false));
                break;
            default:
                holder = new TextContentVH(inflater.inflate(R.layout.belsatro_text_content, parent, false));
                break;
        }

        // Also set again in bindHolder, because setData can change thumbnail after holders exist.
        holder.setThumbnail(thumbnail);
        return holder;
    }

    /**
     * Applies the style work shared by every row to the holder's central view, then calls
     * holder.update last, so a holder's own update can override anything set here. With a null
     * style, each style-derived value is passed as null, or as 0 for elevation.
     */
    public void bindHolder(ArticleContentViewHolder holder, ArticleFieldData data) {
        holder.setThumbnail(thumbnail);
        BelsatroStyle style = data.getStyle();

        holder.setSize(style);

        // Background & Margin & Padding & Clickable
        View centralView = holder.getCentralView();
        ViewUtilEngine viewUtil = BelsatroUtil.view(centralView)
                .applyMargin(style != null ? style.getMargin() : null)
                .applyPadding(style != null ? style.getPadding() : null);

        // Follow holders skip the radius background; every other holder gets it from the style.
        if(!(holder instanceof ArticleFollowViewHolder)) {
            viewUtil.applyRadiusBackground(style);
        }
        // The style's elevation is in dp and is converted to pixels; a null style gives 0.
        ViewCompat.setElevation(centralView, BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0));

        OnBelsatroContentClick listener = null;
        BelsatroNavigationData navigation = data.getNavigation();
        String fieldType = data.getType();
        // Only a field whose navigation has a non-empty internal URL gets a click listener, which
        // carries the field's text and navigation data.
        if(navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            centralView.setFocusable(true);
            centralView.setClickable(true);
            listener = new OnBelsatroContentClick()
                    .setText(data.getText())
                    .setData(navigation);
        } else {
            // Buttons without navigation are marked focusable and clickable, while other fields
            // without navigation are marked neither.
            if("button".equals(fieldType)) {
                centralView.setFocusable(true);
                centralView.setClickable(true);
            } else {
                centralView.setFocusable(false);
                centralView.setClickable(false);
            }
        }
        centralView.setOnClickListener(listener);
        // Replaces the clickable flag set in the branches above: clickability follows whether a
        // listener exists, while the focusable flags from the branches stay.
        centralView.setClickable(listener != null);
        // Only rows with a listener get a ripple foreground. Other rows have their foreground
        // cleared, so a recycled view does not keep a ripple from an earlier binding.
        if(listener != null) {
            viewUtil.setupRippleForeground(style);
        } else {
            centralView.setForeground(null);
        }

        // Alignment
        Integer gravity = BelsatroUtil.view().getGravityFromStyle(style, null);
        // If the style gives no gravity, the row is aligned left.
        viewUtil.setGravity(gravity != null ? gravity : Gravity.LEFT);

        // Gradient
        if(style != null && style.getBgGradient() != null) {
            // The gradient is applied only when the style has one; otherwise the radius background
            // set above remains.
            viewUtil.setBackgroundGradient(style);
        }

        // Accessibility
        viewUtil.applyAccessibility(style != null ? style.getAccessibility() : null, data.getType());

        // Runs after all shared styling so that holder-specific binding comes last.
        holder.update(data);
    }

    /**
     * viewType is the index that setData stored with the row, so it maps back to the same string.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewTypes.get(viewType));
    }

    /**
     * Every holder comes from createHolder, which returns an ArticleContentViewHolder, so this
     * cast holds.
     */
    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull ArticleFieldData item) {
        bindHolder((ArticleContentViewHolder) holder, item);
    }

    /**
     * Replaces all rows. It clears first, stores the thumbnail flag, then adds each field under
     * its id with its view-type index. For example, a field of type "ad" is added with view type
     * 15. Fields whose resolved type is not in viewTypes, including null types, are dropped here,
     * unlike nested fields, which fall back to text. A null list leaves the adapter empty.
     */
    public final void setData(final RealmList<ArticleFieldData> data, boolean thumbnail) {
        clear();
        this.thumbnail = thumbnail;
        if(data != null) {
            for(ArticleFieldData articleRowData : data) {
                String type = resolveViewType(articleRowData);
                if(viewTypes.contains(type)) {
                    int viewType = viewTypes.indexOf(type);
                    add(articleRowData.getId(), articleRowData, viewType);
                }
            }
        }
    }

}

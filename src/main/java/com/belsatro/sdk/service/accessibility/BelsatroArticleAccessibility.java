/*
 * Specializes the delegate for article views, keyed by an article type string set through
 * setArticleType. When setAccessibilityData gets null data, the type decides the result: container
 * layout types leave the view untouched, known leaf types become focusable and most get a
 * localized description, and any other non-null type becomes unfocusable but still important.
 * Non-null data goes through the base behavior and ignores the type. Button hosts report their
 * text as description, and an accessibility click on a BelsatroImageView triggers its image click.
 * setArticleType must run before setAccessibilityData(null) to have any effect.
 */
package com.belsatro.sdk.service.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.HashSet;
import java.util.Set;

public class BelsatroArticleAccessibility extends BelsatroAccessibilityDelegate {
    private static final String TAG = BelsatroAccessibilityDelegate.TAG;
    /**
     * Layout types treated as containers, whose children carry their own accessibility content.
     */
    private final Set<String> typeSet = new HashSet<>();
    private String articleType;

    public BelsatroArticleAccessibility(View view) {
        super(view);

        typeSet.add("horizontal_stack");
        typeSet.add("vertical_stack");
        typeSet.add("relative_stack");
        typeSet.add("slides_stack");
        typeSet.add("vertical_stack_scrollable");
        typeSet.add("horizontal_stack_scrollable");
    }

    /**
     * A null type or a container type leaves the view's accessibility state as it was.
     */
    private void createContentForArticleItem() {

        if (articleType == null) {
            return;
        }

        if (isArticleViewGroup()) {
            return;
        }

        createContentForViews();
    }

    private void createContentForViewHolders(ViewGroup viewGroup) {

        for (int viewIndex = 0; viewIndex < viewGroup.getChildCount(); viewIndex++) {

            View childView = viewGroup.getChildAt(viewIndex);
            String content;

            if (childView instanceof TextView) {
                content = ((TextView) childView).getText().toString();
            } else {
                content = viewGroup.getChildAt(viewIndex).getContentDescription().toString();
            }

            setAdditionalContent(content);
        }

        setFocusable(true);
        setContentDescription("");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * For "text" the description stays null, which setContentDescription ignores, so the view
     * keeps its own description while becoming focusable. Example: "video" makes the view
     * focusable with the localized video string plus any additional content. Unlisted types end up
     * unfocusable with importance YES.
     */
    private void createContentForViews() {

        if (articleType == null) {
            return;
        }

        String contentDescription = null;
        boolean isFocusable = false;
        switch (articleType) {
            case "text":
                isFocusable = true;
                break;
            case "video":
                isFocusable = true;
                contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_video);
                break;
            case "image":
                isFocusable = true;
                contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_image);
                break;
            case "button":
                isFocusable = true;
                contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_button);
                break;
            case "web":
                isFocusable = true;
                contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_web);
                break;
        }

        setFocusable(isFocusable);
        setContentDescription(contentDescription);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private boolean isArticleViewGroup() {

        if (articleType == null) {
            return false;
        }

        return typeSet.contains(articleType);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat node) {
        super.onInitializeAccessibilityNodeInfo(host, node);

        // Runs after super, so a Button's visible text replaces any description in the node.
        if (host instanceof Button) {
            node.setContentDescription(((Button) host).getText().toString());
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Only a click on a BelsatroImageView is handled here and reported as consumed; every
        // other action or host goes to super.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {

            if (host instanceof BelsatroImageView) {

                ((BelsatroImageView) host).performImageClick();
                return true;
            }
        }

        return super.performAccessibilityAction(host, action, args);
    }

    @Override
    public BelsatroAccessibilityDelegate setAccessibilityData(BelsatroAccessibilityData info) {
        // Data from the model takes priority; the article type is only used when no data is given.
        if (info != null) {
            super.setAccessibilityData(info);
            return this;
        }

        createContentForArticleItem();

        return this;
    }

    public BelsatroArticleAccessibility setArticleType(String articleType) {
        this.articleType = articleType;

        return this;
    }
}

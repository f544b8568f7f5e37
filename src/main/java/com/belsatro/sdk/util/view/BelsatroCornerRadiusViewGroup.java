/*
 * Lets style code hand one set of corner radii to any view group that implements it, whatever its
 * layout class.
 */
package com.belsatro.sdk.util.view;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;

/**
 * A view group that clips its children to the style's corner radii (in dp; left is the top-left
 * corner, top the top-right, right the bottom-right and bottom the bottom-left).
 */
public interface BelsatroCornerRadiusViewGroup {
    void setCornerRadii(BelsatroRectangle cornerRadii);
}

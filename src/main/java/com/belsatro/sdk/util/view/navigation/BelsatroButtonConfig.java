/*
 * A mutable, chained description of a navigation button, created with an id through create and
 * filled by setters that return this. getText falls back to the navigation data's title while no
 * own text is set. Image, alt image and style come only from the navigation data, while image
 * resource, tint, text colour and the toolbar flag are only own values. A null boxed field means
 * not set.
 */
package com.belsatro.sdk.util.view.navigation;

import android.view.View;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * Describes a navigation button (toolbar, drop-down row, navigation item): own text, image
 * resource and colours, or the title, icon and style of its navigation data.
 */
public class BelsatroButtonConfig {
    private final String id;
    private String text;
    /**
     * Boxed so that null can mean "not set" while 0 stays a usable value.
     */
    private Integer imageRes;
    private Integer iconTint;
    private Integer textColor;
    /**
     * Defaults to false; only setHideTextInToolbar changes it.
     */
    private boolean hideTextInToolbar;
    private BelsatroNavigationData navData;
    private View.OnClickListener onClickListener;

    /**
     * Instances are made only through create, which fixes the id for good.
     */
    private BelsatroButtonConfig(String id) {
        this.id = id;
    }

    public static BelsatroButtonConfig create(String id) {
        return new BelsatroButtonConfig(id);
    }

    public BelsatroButtonConfig setText(String text) {
        this.text = text;
        return this;
    }

    public BelsatroButtonConfig setImageRes(int imageRes) {
        this.imageRes = imageRes;
        return this;
    }

    public BelsatroButtonConfig setIconTint(int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    public BelsatroButtonConfig setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public BelsatroButtonConfig setHideTextInToolbar(boolean hideTextInToolbar) {
        this.hideTextInToolbar = hideTextInToolbar;
        return this;
    }

    public BelsatroButtonConfig setNavData(BelsatroNavigationData navData) {
        this.navData = navData;
        return this;
    }

    public BelsatroButtonConfig setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        // Only a null own text falls back to the navigation title; for example, setText("")
        // returns "" even when a title exists.
        if (text == null && navData != null) {
            return navData.getTitle();
        }
        return text;
    }

    public Integer getImageRes() {
        return imageRes;
    }

    public BelsatroImageData getImage() {
        // Without navigation data, the image, alt image and style are all null.
        return navData != null ? navData.getIcon() : null;
    }

    public ImageIdentifierInterface getAltImage() {
        return navData != null ? navData.getAltIcon() : null;
    }

    public BelsatroStyle getStyle() {
        return navData != null ? navData.getStyle() : null;
    }

    public Integer getIconTint() {
        return iconTint;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public boolean isHideTextInToolbar() {
        return hideTextInToolbar;
    }

    public BelsatroNavigationData getNavData() {
        return navData;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}

/*
 * Realm record with the content of one sign-in or profile screen: its title, description, bottom
 * text and style. It can also carry an optional article and a powered-by flag with its link. All
 * values are parsed from JSON and returned unchanged.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * Texts and style of one sign-in or profile screen.
 */
public class StudioProfilePhase extends RealmObject {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("bottom_text")
    private String bottomText;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * An attached article carries its own content fields beyond the plain texts.
     */
    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    /**
     * A primitive flag, so an omitted key cannot be told apart from false.
     */
    @Expose
    @SerializedName("is_powered_by_belsatro")
    private boolean isPoweredByBelsatro;

    /**
     * The link is kept as the raw string, and nothing checks that it is set when the flag is true.
     */
    @Expose
    @SerializedName("powered_by_belsatro_link")
    private String poweredByBelsatroLink;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBottomText() {
        return bottomText;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public boolean isPoweredByBelsatro() {
        return isPoweredByBelsatro;
    }

    public String getPoweredByBelsatroLink() {
        return poweredByBelsatroLink;
    }
}

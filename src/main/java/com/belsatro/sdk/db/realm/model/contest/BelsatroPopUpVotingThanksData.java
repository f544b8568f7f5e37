/*
 * Stores a pop-up's style, title, description, close button and article key, filled by Gson from
 * the JSON keys given in @SerializedName and persisted as a Realm object. The nested style and
 * button are Realm objects themselves, so Realm stores them as links rather than inside this
 * object.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * {
 *         "style": Style,
 *         "title": String,
 *         "description": String,
 *         "close_button": ButtonData,
 *         "article_key": String,
 * }
 */
public class BelsatroPopUpVotingThanksData extends RealmObject {

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("close_button")
    private BelsatroButtonData closeButton;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * Realm requires a public no-argument constructor, and Gson uses it too, so any key missing
     * from the JSON leaves its field null.
     */
    public BelsatroPopUpVotingThanksData() {}

    public BelsatroButtonData getCloseButton() {
        return closeButton;
    }

    /**
     * Of these fields, only articleKey has a getter and no setter in this class.
     */
    public String getArticleKey() {
        return articleKey;
    }

    public String getDescription() {
        return description;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public void setCloseButton(BelsatroButtonData closeButton) {
        this.closeButton = closeButton;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

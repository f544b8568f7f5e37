/*
 * Stores the content of a pop-up as a Realm object: an article key, a title, a description, a
 * positive and a negative button, and a style. Gson fills each field from the JSON key named on
 * it. The getters and setters only forward to the realmGet$/realmSet$ methods, which read and
 * write the plain fields on an instance built with new and are overridden by a managed Realm proxy
 * to reach the database. No field has a default, so each getter returns null until its value is
 * set or parsed.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroPopUpVotingConfirmDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BelsatroPopUpVotingConfirmData extends RealmObject
        implements com_belsatro_sdk_db_realm_model_contest_BelsatroPopUpVotingConfirmDataRealmProxyInterface {

    /**
     * Only Realm's generated proxy subclasses are RealmObjectProxy, so the object context is
     * injected into managed instances alone and skipped for plain ones.
     */
    public BelsatroPopUpVotingConfirmData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getArticleKey() {
        return realmGet$articleKey();
    }

    public String getDescription() {
        return realmGet$description();
    }

    public BelsatroButtonData getNegativeButton() {
        return realmGet$negativeButton();
    }

    public BelsatroButtonData getPositiveButton() {
        return realmGet$positiveButton();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setArticleKey(String articleKey) {
        realmSet$articleKey(articleKey);
    }

    /**
     * Pop-up message.
     */
    public void setDescription(String description) {
        realmSet$description(description);
    }

    /**
     * Both button setters take a BelsatroButtonData; on a managed object, setting either one needs
     * an open write transaction.
     */
    public void setNegativeButton(BelsatroButtonData buttonData) {
        realmSet$negativeButton(buttonData);
    }

    public void setPositiveButton(BelsatroButtonData buttonData) {
        realmSet$positiveButton(buttonData);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    /**
     * Pop-up title.
     */
    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * A managed proxy overrides each realmGet$/realmSet$ method here, so the plain fields below
     * hold values only for unmanaged instances.
     */
    @Override
    public String realmGet$articleKey() {
        return articleKey;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public BelsatroButtonData realmGet$negativeButton() {
        return negativeButton;
    }

    @Override
    public BelsatroButtonData realmGet$positiveButton() {
        return positiveButton;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$articleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$negativeButton(BelsatroButtonData negativeButton) {
        this.negativeButton = negativeButton;
    }

    @Override
    public void realmSet$positiveButton(BelsatroButtonData positiveButton) {
        this.positiveButton = positiveButton;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    /**
     * Filled from "article_key" and returned as given; the class does not resolve it to an article
     * itself.
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * The JSON keys "positive_button" and "negative_button" map onto these two fields, read back
     * through getPositiveButton and getNegativeButton.
     */
    @Expose
    @SerializedName("positive_button")
    private BelsatroButtonData positiveButton;

    @Expose
    @SerializedName("negative_button")
    private BelsatroButtonData negativeButton;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;
}

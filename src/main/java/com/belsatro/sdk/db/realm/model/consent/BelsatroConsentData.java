/*
 * Holds a whole consent setup as read from JSON and kept in Realm: the main consent's texts, type,
 * version and default choice, its image and style, the sub consents shown under it, two section
 * titles, and the yes, no, more and confirm buttons. It implements BelsatroConsentInterface, so
 * code can treat the main consent and each BelsatroSubConsentData the same way when it shows or
 * answers them. All fields are filled by deserialisation, and the class offers only getters.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A consent setup and its sub consents.
 */
public class BelsatroConsentData extends RealmObject implements BelsatroConsentInterface {

    /**
     * Realm primary key. An insert-or-update copy of a setup whose key is already stored replaces
     * that setup, while a plain insert of the same key fails with a primary key error.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("consent_type")
    private String consentType;

    /**
     * A primitive, so it reads false when the JSON leaves it out.
     */
    @Expose
    @SerializedName("is_default_selected")
    private boolean isDefaultSelected;

    /**
     * A primitive, so it reads 0 when the JSON has no version.
     */
    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Each sub consent is stored as a linked Realm object. On a managed setup the getter returns
     * the managed list itself, so any change to it must run inside a write transaction.
     */
    @Expose
    @SerializedName("sub_consents")
    private RealmList<BelsatroSubConsentData> subConsents;

    @Expose
    @SerializedName("yes_button")
    private ConsentButton yesButton;

    @Expose
    @SerializedName("no_button")
    private ConsentButton noButton;

    @Expose
    @SerializedName("more_button")
    private ConsentButton moreButton;

    @Expose
    @SerializedName("confirm_button")
    private ConsentButton confirmButton;

    @Expose
    @SerializedName("primary_consent_title")
    private String primaryConsentTitle;

    @Expose
    @SerializedName("legitimate_interest_title")
    private String legitimateInterestTitle;

    /**
     * The entries of requirement_for are plain strings held in a Realm list, with no link to the
     * objects they name.
     */
    @Expose
    @SerializedName("requirement_for")
    private RealmList<String> requirementFor;

    public String getKey() {
        return key;
    }

    public String getConsentType() {
        return consentType;
    }

    public boolean isDefaultSelected() {
        return isDefaultSelected;
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public RealmList<BelsatroSubConsentData> getSubConsents() {
        return subConsents;
    }

    public ConsentButton getYesButton() {
        return yesButton;
    }

    public ConsentButton getNoButton() {
        return noButton;
    }

    public ConsentButton getMoreButton() {
        return moreButton;
    }

    public ConsentButton getConfirmButton() {
        return confirmButton;
    }

    public String getPrimaryConsentTitle() {
        return primaryConsentTitle;
    }

    public String getLegitimateInterestTitle() {
        return legitimateInterestTitle;
    }

    public RealmList<String> getRequirementFor() {
        return requirementFor;
    }
}

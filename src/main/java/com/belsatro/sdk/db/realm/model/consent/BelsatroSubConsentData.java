/*
 * Holds one sub consent of a setup as read from JSON: its own key, texts, type, style, version,
 * default choice and requirement list. It has no primary key, so storing the same sub consent
 * twice creates two rows instead of replacing one. It also adds an is_mandatory flag that
 * BelsatroConsentInterface does not include.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One sub consent of a consent setup.
 */
public class BelsatroSubConsentData extends RealmObject implements BelsatroConsentInterface {

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("consent_type")
    private String consentType;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("is_default_selected")
    private boolean isDefaultSelected;

    /**
     * This flag is not part of BelsatroConsentInterface, so code that holds the interface type
     * must cast to this class to read it.
     */
    @Expose
    @SerializedName("is_mandatory")
    private boolean isMandatory;

    @Expose
    @SerializedName("version")
    private int version;

    @Expose
    @SerializedName("requirement_for")
    private RealmList<String> requirementFor;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getConsentType() {
        return consentType;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public boolean isDefaultSelected() {
        return isDefaultSelected;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public int getVersion() {
        return version;
    }

    public RealmList<String> getRequirementFor() {
        return requirementFor;
    }
}

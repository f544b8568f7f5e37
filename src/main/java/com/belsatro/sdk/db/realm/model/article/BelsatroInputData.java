/*
 * Realm record describing how a survey field takes input: an input type, a hint, a maximum, an
 * optional regex with its error text, and a required flag. All values are parsed from JSON and
 * returned as stored.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The input settings of a survey field.
 */
public class BelsatroInputData extends RealmObject {

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("hint")
    private String hint;

    /**
     * A plain int, so an omitted max reads 0, the same as a sent 0.
     */
    @Expose
    @SerializedName("max")
    private int max;

    /**
     * Kept as a pattern string and never compiled here, so a malformed pattern surfaces only where
     * it is used.
     */
    @Expose
    @SerializedName("regex")
    private String regex;

    @Expose
    @SerializedName("regex_error_text")
    private String regexErrorText;

    @Expose
    @SerializedName("is_required")
    private boolean isRequired;

    public String getType() {
        return type;
    }

    public String getHint() {
        return hint;
    }

    public int getMax() {
        return max;
    }

    public String getRegex() {
        return regex;
    }

    public String getRegexErrorText() {
        return regexErrorText;
    }

    public boolean isRequired() {
        return isRequired;
    }
}

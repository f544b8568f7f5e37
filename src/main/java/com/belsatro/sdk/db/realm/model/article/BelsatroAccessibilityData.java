/*
 * Realm record of accessibility settings for a styled view: a description, a focusable flag and
 * the identifier of the next focus target, all parsed from JSON.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * Accessibility settings of a styled view.
 */
public class BelsatroAccessibilityData extends RealmObject {

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * A primitive flag, so it reads false when the JSON omits it.
     */
    @Expose
    @SerializedName("is_focusable")
    private boolean isFocusable;

    @Expose
    @SerializedName("next_focus")
    private String nextFocus;

    public String getDescription() {
        return description;
    }

    public boolean isFocusable() {
        return isFocusable;
    }
}

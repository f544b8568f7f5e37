/*
 * Holds one consent dialog button as a Realm-persisted record that Gson fills from JSON: its
 * style, label text and an enabled flag, read and changed through plain accessors.
 */
package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class ConsentButton extends RealmObject {

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("text")
    private String text;

    /**
     * A missing is_enabled key leaves this flag at its Java default of false.
     */
    @Expose
    @SerializedName("is_enabled")
    private boolean isEnabled;

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }
}

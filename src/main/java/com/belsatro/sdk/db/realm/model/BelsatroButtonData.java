/*
 * Realm model whose fields Gson maps from the JSON keys title, style and icon; style and icon are
 * nested models.
 */
package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * A button: title, style and icon.
 */
public class BelsatroButtonData extends RealmObject {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    /**
     * Only the title can be changed through this class; style and icon have getters only and are
     * filled when the data is parsed.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }
}

/*
 * Configures a vote button with an icon, a separate voted icon, a style and a title. Gson reads
 * these from the JSON keys in @SerializedName, and Realm persists the object.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
{
    "icon": ImageData,
    "voted_icon": ImageData,
    "style": Style,
    "title": String,
}
*/

public class BelsatroVoteButtonConfigData extends RealmObject {

    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * Kept apart from icon, and nothing here falls back to icon when voted_icon is absent, so this
     * field stays null.
     */
    @Expose
    @SerializedName("voted_icon")
    private BelsatroImageData votedIcon;


    /**
     * Public no-argument constructor, needed by Realm and also used by Gson, so unset fields start
     * as null.
     */
    public BelsatroVoteButtonConfigData(){}

    public BelsatroImageData getIcon() {
        return icon;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public BelsatroImageData getVotedIcon() {
        return votedIcon;
    }

    public void setIcon(BelsatroImageData icon) {
        this.icon = icon;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVotedIcon(BelsatroImageData votedIcon) {
        this.votedIcon = votedIcon;
    }
}

/*
 * Holds the JSON-mapped parts of a piece of web content as a Realm object: an embed string, a URL,
 * a style and a set of navigation controls. Gson annotations tie each exposed field to its JSON
 * key. A local update time is also kept and is reached through DataUpdateInterface, set once when
 * an instance is built and changeable through its setter.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

import java.util.Date;

public class BelsatroWebContent extends RealmObject implements DataUpdateInterface {

    @Expose
    @SerializedName("embed")
    private String embed;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("controls")
    private BelsatroWebControls webControls;

    /**
     * Not tied to any JSON key. It is filled in by the constructor and afterwards changes only
     * through setInternalUpdateTime.
     */
    private Date internalUpdateTime;

    public BelsatroWebContent() {
        super();
        // Each new instance starts with the time given by BelsatroUtil.time().getDateNow(), so the
        // field is already set before any setter runs.
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }


    //************************
    // Getters
    //************************

    public BelsatroWebControls getControls() {
        return webControls;
    }

    public String getEmbed() {
        return embed;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getUrl() {
        return url;
    }


    //************************
    // Setters
    //************************

    public void setControls(BelsatroWebControls webControls) {
        this.webControls = webControls;
    }

    public void setEmbed(String embed) {
        this.embed = embed;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Realm-stored toolbar settings (image, title, subtitle and style) mapped from JSON through the
 * @SerializedName keys. Instances come either from a parsed JsonObject or from a streaming
 * JsonReader; the reader overload reads one JSON object and hands it to the object overload, so
 * both paths share the same mapping.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

/**
 * Represents app toolbar.
 */

public class BelsatroToolbarData extends RealmObject {

    @Expose @SerializedName("image")
    private BelsatroImageData image;

    @Expose @SerializedName("title")
    private String title;

    @Expose @SerializedName("subtitle")
    private String subtitle;

    @Expose @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Consumes one whole JSON object from the reader's current position before mapping, leaving
     * the reader just past it.
     */
    public static BelsatroToolbarData readToolbarData(Realm realm, JsonReader jsonObjectSource) {
        return readToolbarData(realm, BelsatroUtil.api().readJsonObject(jsonObjectSource));
    }

    /**
     * The realm argument is not used; JsonObjectMapper builds the instance from the JSON alone.
     */
    public static BelsatroToolbarData readToolbarData(Realm realm, JsonObject jsonObject) {
        return JsonObjectMapper.fromJson(jsonObject, BelsatroToolbarData.class);
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}

/*
 * Realm-stored splash screen settings, a style plus an image, mapped from JSON through the
 * @SerializedName keys by JsonObjectMapper.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import jsonmapper.JsonObjectMapper;

public class BelsatroSplashData extends RealmObject {
    @Expose @SerializedName("style")
    private BelsatroStyle style;

    @Expose @SerializedName("image")
    private BelsatroImageData image;

    /**
     * The realm argument is not used; the object is built from the JSON alone, and storing it is
     * up to the caller.
     */
    public static BelsatroSplashData readSingleSplashData(Realm realm, JsonObject jsonObject) {
        return JsonObjectMapper.fromJson(jsonObject, BelsatroSplashData.class);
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
}

/*
 * Stores an image's metadata as a Realm object keyed by "key" and filled from JSON through the
 * annotated fields. The object is its own image identifier: getImage returns this object, and both
 * getImageChooser calls pass it to the shared image utility. The static getImage looks up a stored
 * image by key and skips the query when the key is null.
 */
package com.belsatro.sdk.db.realm.model.image;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An image.
 */
public class BelsatroImageData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Primary key, so the database holds at most one image per key value.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("image_key")
    private String imageKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Primitive fields keep their defaults when the JSON omits them: 0 here and for status, and
     * false for hasAlpha.
     */
    @Expose
    @SerializedName("ratio")
    private double ratio;

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("has_alpha")
    private boolean hasAlpha;

    @Expose
    @SerializedName("mini_data")
    private String miniData;

    public String getKey() {
        return key;
    }

    /**
     * The image's key: "image_key" where the data names it, else "key", the only key that the
     * program's own writers (a post's chosen images, a profile image) give an image.
     */
    @Override
    public String getImageKey() {
        return imageKey != null ? imageKey : key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRatio() {
        return ratio;
    }

    public int getStatus() {
        return status;
    }

    public boolean isHasAlpha() {
        return hasAlpha;
    }

    public String getMiniData() {
        return miniData;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    @Override
    public BelsatroImageData getImage() {
        return this;
    }

    /**
     * Returns the same field as isHasAlpha, so either accessor gives the same answer.
     */
    public boolean hasAlpha() {
        return hasAlpha;
    }

    public static BelsatroImageData getImage(Realm realm, String key) {
        // A null key returns null without touching the database.
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroImageData.class, "key", key);
    }
}

/*
 * Caches one list of images under an ID that the calling code chooses. The list also holds the
 * next_token value from the JSON and a local update time. The images and the next token come from
 * parsing, while listID and internalUpdateTime must be set by code before the list is stored.
 */
package com.belsatro.sdk.db.realm.model.image;

import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmSet;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A list of images, e.g. the user's uploads.
 */
public class BelsatroImageList extends RealmObject {

    /**
     * Carries no JSON annotation, and the shown code sets it only through setListID.
     */
    @PrimaryKey
    private String listID;

    @Expose
    @SerializedName("images")
    private RealmSet<BelsatroImageData> images;

    @Expose
    @SerializedName("next_token")
    private String nextToken;

    private Date internalUpdateTime;

    public void setListID(String listID) {
        this.listID = listID;
    }

    public RealmSet<BelsatroImageData> getImages() {
        return images;
    }

    public void setImages(RealmSet<BelsatroImageData> images) {
        this.images = images;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public void addImage(BelsatroImageData image) {
        // A list built without images gets an empty set first, and because it is a set, adding an
        // image that is already in it leaves it unchanged.
        if (images == null) images = new RealmSet<>();
        images.add(image);
    }

    public static BelsatroImageList getImageList(Realm realm, String listID) {
        // A null listID returns null without a query.
        if (listID == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroImageList.class, "listID", listID);
    }
}

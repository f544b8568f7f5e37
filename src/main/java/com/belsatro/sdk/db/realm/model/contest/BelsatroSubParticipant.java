/*
 * Holds one sub-participant entry: an article key, an id, a title and optional image and video
 * data. Gson reads the fields from the keys named in @SerializedName, and Realm stores the entry.
 * Each field has both a getter and a setter, and any absent key leaves its field null.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

public class BelsatroSubParticipant extends RealmObject {

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    /**
     * Public no-argument constructor required by Realm.
     */
    public BelsatroSubParticipant() {}

    public String getArticleKey() {
        return articleKey;
    }

    public String getId() {
        return id;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public void setArticleKey(String articleKey) {
        this.articleKey = articleKey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideo(BelsatroVideoData video) {
        this.video = video;
    }
}

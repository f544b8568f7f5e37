/*
 * Realm model of a video parsed from JSON. It exposes the play source, a thumbnail image,
 * free-form custom data and four ad slots. The image also fulfils ImageIdentifierInterface, and
 * image choosing is delegated to the shared image utility with this object passed in. isVideo
 * tells whether either play source is present.
 */
package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import org.json.JSONObject;

/**
 * A video: URL or embed code, thumbnail and the ads played around it.
 */
public class BelsatroVideoData extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("embed")
    private String embed;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    /**
     * Stored as a BelsatroCustomData wrapper; getCustomData unwraps it to its JSON, or returns
     * null when the key was absent.
     */
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * The four ad slots map the ad_* keys, and each one stays null when its key is missing.
     */
    @Expose
    @SerializedName("ad_preroll")
    private AdData adPrerollData;

    @Expose
    @SerializedName("ad_midroll")
    private AdData adMidrollData;

    @Expose
    @SerializedName("ad_postroll")
    private AdData adPostrollData;

    @Expose
    @SerializedName("ad_pause")
    private AdData adPauseData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmbed() {
        return embed;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }

    @Override
    public String getImageKey() {
        // Returns null when there is no image, instead of throwing.
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Both chooser methods pass this video to the image utility, so the choice is made from
        // this video's image, with or without a requested size.
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    public AdData getAdPreroll() {
        return adPrerollData;
    }

    public AdData getAdMidroll() {
        return adMidrollData;
    }

    public AdData getAdPostroll() {
        return adPostrollData;
    }

    public AdData getAdPause() {
        return adPauseData;
    }

    /**
     * True when the data names a video to play: a URL or an embed code.
     */
    public static boolean isVideo(BelsatroVideoData video) {
        // Reads the fields directly, and an empty string counts as absent. For example, an empty
        // url with a non-empty embed is a video, while an empty url with a null embed is not.
        return video != null && ((video.url != null && !video.url.isEmpty()) || (video.embed != null && !video.embed.isEmpty()));
    }
}

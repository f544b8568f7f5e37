/*
 * Realm record for one piece of article content, parsed from JSON. It holds a type string, text
 * and style, plus one slot for each kind of payload: image, navigation, video, ad, contest,
 * participant, survey input, follow, web content, slides and custom data. A field can nest child
 * fields of the same type, so an article's content forms a tree. It also acts as an image source;
 * its key comes from its own image, and its choosers come from the shared image utility.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import org.json.JSONObject;

/**
 * One field of an article's content.
 */
public class ArticleFieldData extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * A free string; nothing here ties it to which payload slots are filled, so callers choose
     * which slot to read.
     */
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    /**
     * Serialized as "ad", while the Java field and its getter are adData and getAd.
     */
    @Expose
    @SerializedName("ad")
    private AdData adData;

    @Expose
    @SerializedName("contest")
    private BelsatroContestData contest;

    @Expose
    @SerializedName("participant")
    private BelsatroParticipantData participant;

    @Expose
    @SerializedName("input")
    private BelsatroInputData input;

    /**
     * Children of the same type, so the JSON sets the nesting depth; code that walks this list
     * recursively must expect any depth and null lists.
     */
    @Expose
    @SerializedName("fields")
    private RealmList<ArticleFieldData> fields;

    @Expose
    @SerializedName("follow")
    private BelsatroFollowData follow;

    @Expose
    @SerializedName("web_data")
    private BelsatroWebContent webData;

    /**
     * Kept as the stored custom-data record; getCustomData turns it into a JSONObject on every
     * call, or returns null when it is absent.
     */
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose
    @SerializedName("slide")
    private SlidesData slide;

    /**
     * A primitive flag, so it reads false when the JSON omits it.
     */
    @Expose
    @SerializedName("is_scrollable")
    private boolean isScrollable;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroContestData getContest() {
        return contest;
    }

    public BelsatroParticipantData getParticipant() {
        return participant;
    }

    public BelsatroInputData getInput() {
        return input;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public BelsatroFollowData getFollow() {
        return follow;
    }

    public BelsatroWebContent getWebData() {
        return webData;
    }

    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }

    public SlidesData getSlide() {
        return slide;
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    @Override
    public String getImageKey() {
        // Null when no image is set, so a field without an image has no key.
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Passes this field to the shared image utility; the size overload below does the same
        // with a size added.
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    public AdData getAd() {
        return adData;
    }
}

/*
 * Realm record of an article, stored under its unique key. It is parsed from JSON with the shared
 * Gson parser and read back from a Realm by key. It holds the title, description and image, the
 * content and thumbnail field lists, a thumbnail style, a navigation target and a style. Every
 * parse stamps the current time as the fetch time, and so does the constructor, so a new or
 * freshly parsed article always has one. It serves as an image source through its own image.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * An article.
 */
public class BelsatroArticleData extends RealmObject implements DataUpdateInterface, ImageIdentifierInterface {

    /**
     * Realm primary key: at most one stored article per key, and getArticle looks articles up by
     * this field.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    /**
     * Content and thumbnail are separate field lists, and thumbnailStyle is kept apart from style.
     */
    @Expose
    @SerializedName("content")
    private RealmList<ArticleFieldData> content;

    @Expose
    @SerializedName("thumbnail")
    private RealmList<ArticleFieldData> thumbnail;

    @Expose
    @SerializedName("thumbnail_style")
    private BelsatroStyle thumbnailStyle;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * It has no JSON mapping annotations; the constructor and read set it, rather than the
     * response.
     */
    private Date internalUpdateTime;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public RealmList<ArticleFieldData> getContent() {
        return content;
    }

    /**
     * Replaces the whole content list; on a managed object this must run inside a Realm write
     * transaction.
     */
    public void setContent(RealmList<ArticleFieldData> content) {
        this.content = content;
    }

    public RealmList<ArticleFieldData> getThumbnail() {
        return thumbnail;
    }

    public BelsatroStyle getThumbnailStyle() {
        return thumbnailStyle;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public String getImageKey() {
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    /**
     * Gives every new instance the current time, including the one Gson creates through this
     * no-arg constructor before it fills the fields.
     */
    public BelsatroArticleData() {
        internalUpdateTime = new Date();
    }

    public static BelsatroArticleData getArticle(Realm realm, String key) {
        // A null key returns null at once, without running a query.
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroArticleData.class, "key", key);
    }

    public static BelsatroArticleData read(JsonReader source) {
        // Parses with the parser that BelsatroRealm supplies; a null result, such as from JSON
        // null, is returned as it is without a stamp.
        BelsatroArticleData data = BelsatroRealm.getGsonParser().fromJson(source, BelsatroArticleData.class);
        // Restamps after parsing, so this call sets the fetch time whatever the parser left in the
        // field.
        if (data != null) data.setInternalUpdateTime(new Date());
        return data;
    }

    public static BelsatroArticleData read(JsonObject source) {
        // Same as the reader overload, but for a JsonObject that has already been parsed.
        BelsatroArticleData data = BelsatroRealm.getGsonParser().fromJson(source, BelsatroArticleData.class);
        if (data != null) data.setInternalUpdateTime(new Date());
        return data;
    }
}

/*
 * Caches a map's definition, keyed by its key: title and texts, style, image, control settings,
 * start point, search help entries and custom data. Each instance records in internalUpdateTime
 * when it was created, and read stamps it again after parsing. That time is exposed through
 * DataUpdateInterface. As an image identifier, the map reports its image's key and passes itself
 * to the shared image utility. Stored maps are found by key with getMap.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;
import org.json.JSONObject;

/**
 * A map.
 */
public class BelsatroMapData extends RealmObject implements DataUpdateInterface, ImageIdentifierInterface {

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
    @SerializedName("next")
    private String next;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("controls")
    private BelsatroMapControlData controls;

    @Expose
    @SerializedName("start_point")
    private BelsatroMapPoint startPoint;

    @Expose
    @SerializedName("search_help")
    private RealmList<BelsatroSearchHelp> searchHelp;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * Local timestamp with no JSON annotation. It is set on creation, again in read, and through
     * the setter.
     */
    private Date internalUpdateTime;

    public Date getUpdated() {
        return updated;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroMapControlData getControls() {
        return controls;
    }

    public BelsatroMapPoint getStartPoint() {
        return startPoint;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelp() {
        return searchHelp;
    }

    /**
     * Converts the stored custom data to a JSONObject, or gives null when the map has none.
     */
    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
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
        // Follows the image's own rule, so the result is the image's "image_key" or else its
        // "key". A map without an image gives null.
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

    public BelsatroMapData() {
        // Every new instance starts with the current time, including instances that Gson builds
        // through this no-argument constructor.
        internalUpdateTime = new Date();
    }

    public static BelsatroMapData getMap(Realm realm, String key) {
        // A null key returns null without a query.
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroMapData.class, "key", key);
    }

    public static BelsatroMapData read(JsonReader source) {
        // Parses one JSON value with the shared parser. A JSON null gives null, which is returned
        // without a timestamp.
        BelsatroMapData data = BelsatroRealm.getGsonParser().fromJson(source, BelsatroMapData.class);
        // Stamps the time again after parsing, so the value reflects when parsing finished rather
        // than when the object was constructed.
        if (data != null) data.setInternalUpdateTime(new Date());
        return data;
    }
}

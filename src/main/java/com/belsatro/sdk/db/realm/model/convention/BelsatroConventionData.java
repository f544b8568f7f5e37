/*
 * Holds a convention as read from JSON and stored in Realm under its key: its days, venues, search
 * helps, style, image and custom data. It implements DataUpdateInterface through
 * internalUpdateTime, a field kept only on the device. It also implements ImageIdentifierInterface
 * by giving out its image key and handing itself to the shared image utility to get an
 * ImageChooser.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;
import org.json.JSONObject;

/**
 * A convention: its days, venues and search helps.
 */
public class BelsatroConventionData extends RealmObject implements DataUpdateInterface, ImageIdentifierInterface {

    /**
     * Primary key: an insert-or-update copy of a convention with the same key replaces the stored
     * one, together with its links to days, venues and search helps.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("days")
    private RealmList<BelsatroConventionDayData> days;

    @Expose
    @SerializedName("venues")
    private RealmList<BelsatroVenueData> venues;

    @Expose
    @SerializedName("search_helps")
    private RealmList<BelsatroSearchHelp> searchHelps;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    private Date internalUpdateTime;

    public String getKey() {
        return key;
    }

    public RealmList<BelsatroConventionDayData> getDays() {
        return days;
    }

    public RealmList<BelsatroVenueData> getVenues() {
        return venues;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelps() {
        return searchHelps;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroCustomData getCustomData() {
        return customData;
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
        // Returns null when no image was sent, so image lookups must handle a missing key rather
        // than expect one.
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Passes this object to the image utility, which reads it through
        // ImageIdentifierInterface. The sized overload below does the same with a chosen image
        // size.
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }
}

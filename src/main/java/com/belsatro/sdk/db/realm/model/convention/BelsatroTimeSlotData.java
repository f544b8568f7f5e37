/*
 * Holds one programme entry of a convention as read from JSON: when and on which day it runs,
 * where, its texts, image, style, navigation target and search terms. Its day and venue are tied
 * only by id strings, not by Realm links. The owning convention key has no JSON name and is set on
 * the device through setConventionKey. Image access works the same way as in the other image
 * models, through ImageIdentifierInterface and the shared image utility.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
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

/**
 * One time slot of a convention programme.
 */
public class BelsatroTimeSlotData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Primary key: an insert-or-update copy of a slot with a key already stored replaces that
     * slot.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("day_id")
    private String dayId;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("time_text")
    private String timeText;

    /**
     * An id string of a venue rather than a Realm link, so removing or changing a venue leaves
     * this value as it was.
     */
    @Expose
    @SerializedName("venue_id")
    private String venueID;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    /**
     * Not read from JSON, so it stays null unless setConventionKey is called before the slot is
     * stored.
     */
    private String conventionKey;

    @Expose
    @SerializedName("search_terms")
    private RealmList<String> searchTerms;

    public String getKey() {
        return key;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getDayId() {
        return dayId;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getVenueID() {
        return venueID;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public void setConventionKey(String conventionKey) {
        this.conventionKey = conventionKey;
    }

    @Override
    public String getImageKey() {
        // Returns null when the slot has no image.
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        // Hands this slot to the image utility, which reads it through ImageIdentifierInterface;
        // the overload below adds a requested size.
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }
}

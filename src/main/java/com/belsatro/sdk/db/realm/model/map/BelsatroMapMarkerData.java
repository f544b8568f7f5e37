/*
 * Describes a single marker or area on a map as parsed from JSON. It holds texts, a type, a
 * radius, a zoom range, points, an image, a separate marker icon, navigation, style and an
 * article. The marker is stored by its key and acts as an image identifier through its image field
 * only. The static isFavourite checks the stored favourites for an entry of type "mapItem" with a
 * given key, and returns that entry or null.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A marker or area of a map.
 */
public class BelsatroMapMarkerData extends RealmObject implements ImageIdentifierInterface {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("map_key")
    private String mapKey;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("search_terms")
    private RealmList<String> searchTerms;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    /**
     * radius, zoomMin and zoomMax are primitives, so a marker whose JSON omits them reads 0 for
     * each.
     */
    @Expose
    @SerializedName("radius")
    private int radius;

    @Expose
    @SerializedName("zoom_min")
    private int zoomMin;

    @Expose
    @SerializedName("zoom_max")
    private int zoomMax;

    /**
     * Keeps the points in the order the JSON gives them, since a Realm list is ordered.
     */
    @Expose
    @SerializedName("points")
    private RealmList<BelsatroMapPoint> points;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    /**
     * The marker icon is separate from image. getImageKey and both image choosers use only image,
     * so a marker with an icon but no image has a null image key.
     */
    @Expose
    @SerializedName("marker_icon")
    private BelsatroImageData markerIcon;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public RealmList<BelsatroMapPoint> getPoints() {
        return points;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroImageData getMarkerIcon() {
        return markerIcon;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroArticleData getArticle() {
        return article;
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
     * The favourite mark of the marker with this key, or null when it is no favourite.
     */
    public static BelsatroFavouriteData isFavourite(String key, Realm realm) {
        // The "mapItem" type limits the match to marker favourites, so an entry of another type
        // with the same key is not returned. findFirst gives null when nothing matches.
        return realm.where(BelsatroFavouriteData.class).equalTo("type", "mapItem").equalTo("key", key).findFirst();
    }
}

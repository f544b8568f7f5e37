/*
 * Holds one venue of a convention as read from JSON: its id, title, article key, image, style,
 * navigation and a position number. Like the convention and time slot models, it serves images
 * through ImageIdentifierInterface, returning its image key and passing itself to the shared image
 * utility for an ImageChooser.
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
import io.realm.RealmObject;

/**
 * A venue of a convention.
 */
public class BelsatroVenueData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Not a primary key, so Realm keeps no uniqueness on this id. Time slots refer to a venue by
     * this string through their venue id.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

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
     * A primitive, so it reads 0 when the JSON leaves position out.
     */
    @Expose
    @SerializedName("position")
    private int position;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArticleKey() {
        return articleKey;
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

    public int getPosition() {
        return position;
    }

    @Override
    public String getImageKey() {
        // Returns null when no image was sent.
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
}

/*
 * One entry in an ordering list, holding a title, an id, its own style and icon, an integer index
 * and a vote count. It serves as an image source through ImageIdentifierInterface by treating the
 * icon as its image, so getImage, getImageKey and both getImageChooser overloads work from the
 * icon field. As in the other Realm models, each public accessor goes through the
 * realmGet$/realmSet$ pair that a managed proxy overrides.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingPositionDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BelsatroContestOrderingPositionData extends RealmObject implements ImageIdentifierInterface,
        com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingPositionDataRealmProxyInterface {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    /**
     * Both index and votes are ints that default to 0 when the JSON omits them. Nothing here keeps
     * index unique or in range.
     */
    @Expose
    @SerializedName("index")
    private int index;

    @Expose
    @SerializedName("votes")
    private int votes;

    /**
     * Injects the Realm object context when this instance is a generated proxy subclass.
     */
    public BelsatroContestOrderingPositionData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Both overloads pass this position to the shared image utility, and the second one adds the
     * requested size.
     */
    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize ratio) {
        return BelsatroUtil.image().getImageChooser(this, ratio);
    }

    public BelsatroImageData getIcon() {
        return realmGet$icon();
    }

    public String getId() {
        return realmGet$id();
    }

    /**
     * Satisfies ImageIdentifierInterface by returning the icon, so getIcon and getImage give the
     * same object.
     */
    @Override
    public BelsatroImageData getImage() {
        return realmGet$icon();
    }

    public int getIndex() {
        return realmGet$index();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public int getVotes() {
        return realmGet$votes();
    }

    public void setIcon(BelsatroImageData icon) {
        realmSet$icon(icon);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setIndex(int index) {
        realmSet$index(index);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setVotes(int votes) {
        realmSet$votes(votes);
    }

    /**
     * Key of the icon, or null when no icon is set.
     */
    @Override
    public String getImageKey() {
        return realmGet$icon() != null ? realmGet$icon().getKey() : null;
    }

    /**
     * Proxy-interface accessors that touch only the fields here. On managed objects, Realm's
     * generated subclass overrides them to read and write the database.
     */
    @Override
    public BelsatroImageData realmGet$icon() {
        return icon;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$index() {
        return index;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public int realmGet$votes() {
        return votes;
    }

    @Override
    public void realmSet$icon(BelsatroImageData icon) {
        this.icon = icon;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$index(int index) {
        this.index = index;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$votes(int votes) {
        this.votes = votes;
    }
}

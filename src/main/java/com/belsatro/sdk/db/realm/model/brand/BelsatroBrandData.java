/*
 * Represents a brand stored in Realm under a unique key, with its fields filled from JSON through
 * Gson annotations. Static helpers either look a brand up by key in an open Realm or map a
 * JsonObject or JsonReader to a new instance. The reader path first turns the stream into a
 * JsonObject and then reuses the object path. For images, the brand passes itself to
 * BelsatroUtil.image() to get an ImageChooser. Through DataUpdateInterface it records a local
 * update time, set when it is constructed.
 */
package com.belsatro.sdk.db.realm.model.brand;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

import android.text.TextUtils;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Belsatro brand.
 */

public class BelsatroBrandData extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    private static final String TAG = "BrandData";

    /**
     * This is the Realm primary key, so at most one stored brand has a given key. getSingleBrand
     * searches on this field by the name "key".
     */
    @Expose
    @SerializedName("key")
    @PrimaryKey
    private String key;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("full_name")
    private String fullName;

    @Expose
    @SerializedName("contact_info")
    private BelsatroContactInfo contactInfo;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("data_location")
    private String dataLocation;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    /**
     * Neither premium nor internalUpdateTime has a JSON key. They change only through their
     * setters, and the update time is also set by the constructor.
     */
    private boolean premium;

    private Date internalUpdateTime;

    public BelsatroBrandData() {
        super();
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }

    /**
     * Get single brand from DB.
     *
     * @param brandKey brand key.
     * @return {@link BelsatroBrandData}
     */
    public static BelsatroBrandData getSingleBrand(Realm realm, String brandKey) {

        // A null or empty key returns null without querying the Realm, so callers must handle a
        // null result.
        if (TextUtils.isEmpty(brandKey)) return null;

        // This string names the field to search. If the key field is renamed, this string must
        // change with it.
        return RealmQueryHelper.findFirstByField(realm, BelsatroBrandData.class,
            "key", brandKey);

    }

    public static BelsatroBrandData readSingleBrand(Realm realm, JsonObject jsonObject) {
        // Builds the instance from the given object through JsonObjectMapper and does not query or
        // write the Realm here.
        return JsonObjectMapper.fromJson(jsonObject, BelsatroBrandData.class);
    }

    public static BelsatroBrandData readSingleBrand(Realm realm, JsonReader source) {
        // Reads one JSON object from the stream with BelsatroUtil.api().readJsonObject, then maps
        // it through the JsonObject overload, so both entry points share one mapping.
        return readSingleBrand(realm, BelsatroUtil.api().readJsonObject(source));
    }

    @Override
    public ImageChooser getImageChooser() {
        // Both chooser methods pass this brand to BelsatroUtil.image(). The sized version also
        // passes the requested BelsatroImageSize.
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    @Override
    public String getImageKey() {
        // Always returns null, whatever image the brand holds.
        return null;
    }

    public BelsatroContactInfo getContactInfo() {
        return contactInfo;
    }

    public Date getCreated() {
        return created;
    }

    public String getDataLocation() {
        return dataLocation;
    }

    public String getFullName() {
        // Falls back to the short name when fullName is null or empty. For example, with fullName
        // "" and name "Foo" this returns "Foo". If both are empty, name is returned as it is.
        if(TextUtils.isEmpty(fullName)) return name;
        return fullName;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Date getUpdated() {
        return updated;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setContactInfo(BelsatroContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDataLocation(String dataLocation) {
        this.dataLocation = dataLocation;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}

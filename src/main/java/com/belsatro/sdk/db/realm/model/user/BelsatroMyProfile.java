/*
 * Realm-stored user profile, read from JSON and looked up by its key. Static helpers either find
 * the stored profile by key or build a new one from a JsonObject or a JsonReader, and the reader
 * form converts to a JsonObject first. The object also serves image code through the image
 * interfaces, passing itself to the shared image utility to get an ImageChooser. It stamps an
 * internal update time when constructed, for the update interface. Birth year is kept as text and
 * parsed to a Date on read.
 */
package com.belsatro.sdk.db.realm.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TimeUtilEngine;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.RealmQueryHelper;
import com.google.gson.JsonObject;

import jsonmapper.JsonObjectMapper;
import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class BelsatroMyProfile extends RealmObject implements ImageIdentifierInterface, DataUpdateInterface {

    /**
     * Realm primary key; getMyProfile matches the uid against this field.
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "key")
    private String key;

    @Expose
    @SerializedName(value = "name")
    private String name;

    @Expose
    @SerializedName(value = "full_name")
    private String fullName;

    @Expose
    @SerializedName(value = "is_anonymous")
    private boolean isAnonymous;

    @Expose
    @SerializedName(value = "email")
    private String email;

    @Expose
    @SerializedName(value = "phone_number")
    private String phoneNumber;

    @Expose
    @SerializedName(value = "gender")
    private String gender;

    @Expose
    @SerializedName(value = "year_of_birth")
    private String yearOfBirth;

    @Expose
    @SerializedName(value = "image")
    private BelsatroImageData image;

    /**
     * getSups returns this as is, without the empty-list fallback used for dictionary languages,
     * so callers may get null.
     */
    @Expose
    @SerializedName(value = "sups")
    RealmList<BelsatroSUPData> sups;

    private String ageGroup;

    @Expose
    @SerializedName(value = "user_preference")
    private BelsatroUserPreferences userPreferences;

    @Expose
    @SerializedName(value = "city_location")
    private BelsatroCityLocationData cityData;

    @Expose
    @SerializedName(value = "created")
    private Date created;

    @Expose
    @SerializedName(value = "updated")
    private Date updated;

    /**
     * Local timestamp with no serialization annotations, set to the current time by the
     * constructor and exposed through the update interface.
     */
    private Date internalUpdateTime;

    /**
     * Realm needs a public no-argument constructor; this one also stamps the current time, so a
     * newly built instance has an internal update time before it is stored.
     */
    public BelsatroMyProfile() {
        setInternalUpdateTime(BelsatroUtil.time().getDateNow());
    }

    /**
     * Queries the "key" field for uid through RealmQueryHelper, so the caller must pass a Realm
     * that is open on the calling thread.
     */
    public static BelsatroMyProfile getMyProfile(Realm realm, String uid) {
        return RealmQueryHelper.findFirstByField(realm, BelsatroMyProfile.class, "key", uid);
    }

    public static BelsatroMyProfile readSingleProfile(JsonObject object) {
        return JsonObjectMapper.fromJson(object, BelsatroMyProfile.class);
    }

    /**
     * Reads one JSON object from the stream through the API utility, then maps it with the
     * JsonObject overload.
     */
    public static BelsatroMyProfile readSingleProfile(JsonReader object) {
        return readSingleProfile(BelsatroUtil.api().readJsonObject(object));
    }

    public String getAgeGroup() {
        return ageGroup;
    }

    public BelsatroCityLocationData getCity() {
        return cityData;
    }

    public Date getCreated() {
        return created;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGender() {
        return gender;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public String getImageKey() {
        // A profile without an image has no image key, so null is returned instead of
        // dereferencing image.
        if (image == null) {
            return null;
        } else {
            return image.getImageKey();
        }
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public RealmList<BelsatroSUPData> getSups() {
        return sups;
    }

    public Date getUpdated() {
        return updated;
    }

    public BelsatroUserPreferences getUserPreferences() {
        return userPreferences;
    }

    /**
     * The value is stored as a string but returned as a Date parsed by a new TimeUtilEngine on
     * each call, while setYearOfBirth takes the raw string.
     */
    public Date getYearOfBirth() {
        TimeUtilEngine timeUtilEngine = new TimeUtilEngine();
        return timeUtilEngine.parseBirthDate(yearOfBirth);
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAgeGroup(String ageGroup) {
        this.ageGroup = ageGroup;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setCity(BelsatroCityLocationData cityData) {
        this.cityData = cityData;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSups(RealmList<BelsatroSUPData> sups) {
        this.sups = sups;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setUserPreferences(BelsatroUserPreferences userPreferences) {
        this.userPreferences = userPreferences;
    }

    public void setYearOfBirth(String yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    /**
     * Same as getImageChooser() but passes the requested size to the image utility.
     */
    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }
}

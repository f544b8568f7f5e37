/*
 * Realm-stored translation entry, mapped from JSON, that ties a text to a dictionary by its key
 * and to a language code. It holds a generic text and an Android-specific variant. Reads go
 * through getTranslation, which picks one of the two texts, while each text has its own setter.
 */
package com.belsatro.sdk.db.realm.model.translations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class BelsatroTranslationData extends RealmObject {

    /**
     * Realm primary key, so it must be unique across stored entries.
     */
    @PrimaryKey
    @Expose
    @SerializedName(value = "id")
    private String id;

    @Expose
    @SerializedName(value = "dictionary_key")
    private String dictionaryKey;

    @Expose
    @SerializedName(value = "language_code")
    private String language;

    @Expose
    @SerializedName(value = "translation")
    private String translation;

    @Expose
    @SerializedName(value = "translation_android")
    private String androidTranslation;

    @Expose
    @SerializedName(value = "updated")
    private Date updated;

    public BelsatroTranslationData() {
    }

    public String getAndroidTranslation() {
        return androidTranslation;
    }

    public String getDictionaryKey() {
        return dictionaryKey;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    // Prefers the Android-specific translation when one is set
    public String getTranslation() {
        // Example: androidTranslation "" with translation "Hello" gives "Hello", while
        // androidTranslation "Hi" gives "Hi" whatever translation holds.
        return androidTranslation != null && !androidTranslation.isEmpty() ? androidTranslation : translation;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setAndroidTranslation(String androidTranslation) {
        this.androidTranslation = androidTranslation;
    }

    public void setDictionaryKey(String dictionaryKey) {
        this.dictionaryKey = dictionaryKey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Only sets the generic text; while androidTranslation is non-empty, getTranslation keeps
     * returning that instead of the value set here.
     */
    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }


}

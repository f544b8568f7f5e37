/*
 * Realm-stored record of one translation dictionary, filled from JSON through the serialized names
 * on its fields: a unique key, the default language, the list of available language codes and the
 * last update time. Only the language list getter holds logic.
 */
package com.belsatro.sdk.db.realm.model.translations;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class BelsatroDictionaryData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName(value = "key")
    private String key;

    @Expose
    @SerializedName(value = "default_language")
    private String defaultLanguage;

    @Expose
    @SerializedName(value = "languages")
    private RealmList<String> languages;

    @Expose
    @SerializedName(value = "updated")
    private Date updated;

    public BelsatroDictionaryData() {
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getKey() {
        return key;
    }

    /**
     * A null list yields a fresh empty RealmList that is not assigned to the field, so items added
     * to the returned list do not reach this object; call setLanguages to keep them.
     */
    public RealmList<String> getLanguages() {
        if (languages == null) {
            return new RealmList<>();
        }
        return languages;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanguages(RealmList<String> languages) {
        this.languages = languages;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}

/*
 * Stores favourite marks, one row for each type and key, under a composite id built from both.
 * toggleFavourite adds a mark or removes it, and because it writes to Realm it needs an open write
 * transaction.
 */
package com.belsatro.sdk.db.realm.model.favourite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An item the user marked as a favourite.
 */
public class BelsatroFavouriteData extends RealmObject {

    /**
     * It has no JSON name and is built only in toggleFavourite from the type and key, so it never
     * comes from the response.
     */
    @PrimaryKey
    private String id;

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("type")
    private String type;

    public String getKey() {
        return key;
    }

    /**
     * Marks the item of the type and key as a favourite, or removes the mark. Runs inside a
     * transaction.
     */
    public static void toggleFavourite(Realm realm, String type, String key, boolean favourite) {
        if (favourite) {
            BelsatroFavouriteData data = new BelsatroFavouriteData();
            // Joins type and key with a slash; for example, type article and key a1 give
            // article/a1. The insert-or-update copy then replaces an existing mark instead of
            // adding a duplicate row.
            data.id = type + "/" + key;
            data.type = type;
            data.key = key;
            realm.copyToRealmOrUpdate(data);
        } else {
            // Removal matches on type and key rather than on the id, and it does nothing when no
            // mark exists.
            realm.where(BelsatroFavouriteData.class).equalTo("type", type).equalTo("key", key).findAll().deleteAllFromRealm();
        }
    }
}

/*
 * Holds one search term with an optional image, read from JSON. It has no primary key and is
 * reached through a convention's search help list.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * A search suggestion.
 */
public class BelsatroSearchHelp extends RealmObject {

    @Expose
    @SerializedName("term")
    private String term;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public String getTerm() {
        return term;
    }

    public BelsatroImageData getImage() {
        return image;
    }
}

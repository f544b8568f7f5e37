/*
 * Holds one uploaded file's key and name, read from the "key" and "file_name" JSON fields. The
 * two-argument constructor fills both fields directly, and the empty constructor is the form Realm
 * needs to create instances.
 */
package com.belsatro.sdk.db.realm.model.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * An uploaded file.
 */
public class BelsatroFileData extends RealmObject {

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("file_name")
    private String fileName;

    public String getKey() {
        return key;
    }

    public String getFileName() {
        return fileName;
    }

    public BelsatroFileData() {
    }

    public BelsatroFileData(String fileName, String key) {
        this.fileName = fileName;
        this.key = key;
    }
}

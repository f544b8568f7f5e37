/*
 * Realm-stored set of four user preference values, one each of string, boolean, int and float,
 * mapped from the JSON names key_1 to key_4 and reached from a profile through its user_preference
 * entry.
 */
package com.belsatro.sdk.db.realm.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroUserPreferences extends RealmObject {


    @Expose
    @SerializedName(value = "key_1")
    private String keyString;

    /**
     * Primitive fields cannot be null; when the JSON omits key_2, key_3 or key_4 they keep false,
     * 0 and 0.0f.
     */
    @Expose
    @SerializedName(value = "key_2")
    private boolean keyBoolean;

    @Expose
    @SerializedName(value = "key_3")
    private int keyInt;

    @Expose
    @SerializedName(value = "key_4")
    private float keyFloat;

    public BelsatroUserPreferences() {
    }

    public float getKeyFloat() {
        return keyFloat;
    }

    public int getKeyInt() {
        return keyInt;
    }

    public String getKeyString() {
        return keyString;
    }

    public boolean isKeyBoolean() {
        return keyBoolean;
    }

    public void setKeyBoolean(boolean keyBoolean) {
        this.keyBoolean = keyBoolean;
    }

    public void setKeyFloat(float keyFloat) {
        this.keyFloat = keyFloat;
    }

    public void setKeyInt(int keyInt) {
        this.keyInt = keyInt;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }
}

package com.belsatro.sdk.db.realm.model.user;

import serialization.JsonField;
import serialization.JsonFieldName;

import io.realm.RealmObject;

/**
 * Free-form preference values kept under the profile's "user_preference". The class has no primary
 * key.
 */
public class BelsatroUserPreferences extends RealmObject {


    @JsonField
    @JsonFieldName(value = "key_1")
    private String keyString;

    /**
     * Primitive fields fall back to false, 0 or 0f if never set, so a missing value can't be told
     * apart from zero.
     */
    @JsonField
    @JsonFieldName(value = "key_2")
    private boolean keyBoolean;

    @JsonField
    @JsonFieldName(value = "key_3")
    private int keyInt;

    @JsonField
    @JsonFieldName(value = "key_4")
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

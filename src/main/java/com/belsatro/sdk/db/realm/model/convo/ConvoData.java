/*
 * Holds one conversation, stored by key, with its title, settings and opening message. Through
 * DataUpdateInterface it records when the conversation was last updated on the device.
 */
package com.belsatro.sdk.db.realm.model.convo;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A conversation and its settings.
 */
public class ConvoData extends RealmObject implements DataUpdateInterface {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("settings")
    private ConvoSettingsData settings;

    /**
     * A full message object with its own primary key, so copying the conversation into Realm also
     * stores this message as a separate row under that key.
     */
    @Expose
    @SerializedName("belsatro_opening_message")
    private ConvoMessageData belsatroOpeningMessage;

    /**
     * It has no JSON name and is changed only through setInternalUpdateTime.
     */
    private Date internalUpdateTime;

    public ConvoSettingsData getSettings() {
        return settings;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}

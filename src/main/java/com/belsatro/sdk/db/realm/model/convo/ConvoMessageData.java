/*
 * Holds one message of a conversation, keyed by its message key: the text, the actor id and type,
 * the channel key and the creation time. The setters let a message built on the device be filled
 * in before it is stored.
 */
package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A message of a conversation channel.
 */
public class ConvoMessageData extends RealmObject {

    /**
     * Primary key: an insert-or-update copy of a message whose key is already stored replaces the
     * old message.
     */
    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("actor_id")
    private String actorID;

    @Expose
    @SerializedName("actor_type")
    private String actorType;

    /**
     * Read from JSON but also settable, so a message built on the device can be tied to a channel
     * by key before it is stored.
     */
    @Expose
    @SerializedName("channel_key")
    private String channelKey;

    @Expose
    @SerializedName("created")
    private Date created;

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getActorType() {
        return actorType;
    }

    public void setActorType(String actorType) {
        this.actorType = actorType;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }
}

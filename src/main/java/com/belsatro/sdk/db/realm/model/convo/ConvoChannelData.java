/*
 * Holds one conversation channel read from JSON under its key: a title, creation and update times,
 * its actors, a flag for a request for human assistance, and a message count. The conversation it
 * belongs to is set on the device.
 */
package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A channel of a conversation.
 */
public class ConvoChannelData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * It has no JSON name, so it stays null unless setConvoKey is called before the channel is
     * stored.
     */
    private String convoKey;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("actors")
    private RealmList<ConvoActorData> actors;

    @Expose
    @SerializedName("is_human_assistance_requested")
    private boolean isHumanAssistanceRequested;

    @Expose
    @SerializedName("message_count")
    private int messageCount;

    /**
     * Kept only on the device, with no JSON name and no accessor in this class.
     */
    private Date internalUpdateTime;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setConvoKey(String convoKey) {
        this.convoKey = convoKey;
    }
}

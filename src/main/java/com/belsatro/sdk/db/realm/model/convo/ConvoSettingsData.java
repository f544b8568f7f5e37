/*
 * Holds a conversation's settings read from JSON: the admin, AI and user actors, a privacy level
 * string, and limits on channels, messages and characters. It has no getters, so its values are
 * read through Realm or Gson.
 */
package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * The settings of a conversation.
 */
public class ConvoSettingsData extends RealmObject {

    @Expose
    @SerializedName("admin_actor")
    private ConvoActorData adminActor;

    @Expose
    @SerializedName("ai_actor")
    private ConvoActorData aiActor;

    @Expose
    @SerializedName("user_actor")
    private ConvoActorData userActor;

    @Expose
    @SerializedName("privacy_level")
    private String privacyLevel;

    /**
     * These limits are primitives, so each one reads 0 when the JSON leaves it out.
     */
    @Expose
    @SerializedName("channel_limit")
    private int channelLimit;

    @Expose
    @SerializedName("message_limit")
    private int messageLimit;

    @Expose
    @SerializedName("character_limit")
    private int characterLimit;
}

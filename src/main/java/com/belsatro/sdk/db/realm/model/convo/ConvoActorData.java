/*
 * Holds one conversation actor read from JSON: an id, a type and a name. It has no getters, so
 * only Realm and Gson read its fields.
 */
package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * A participant of a conversation.
 */
public class ConvoActorData extends RealmObject {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("name")
    private String name;
}

/*
 * Realm-persisted description of a follow control for a topic: the topic key, an icon and a label
 * for each of the follow and unfollow states, and a shared style. Gson maps these fields from JSON
 * by their annotated names. The two static helpers build an instance from a Gson JsonObject
 * through JsonObjectMapper.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.google.gson.JsonObject;

import jsonmapper.JsonObjectMapper;

import io.realm.Realm;
import io.realm.RealmObject;

public class BelsatroFollowData extends RealmObject {
    
    /**
     * Identifies the topic the control acts on; the paired follow and unfollow fields below supply
     * what to show for each state.
     */
    @Expose @SerializedName("topic_key")
    private String topicKey;
    
    @Expose @SerializedName("follow_icon")
    private BelsatroImageData followIcon;
    
    @Expose @SerializedName("unfollow_icon")
    private BelsatroImageData unfollowIcon;
    
    @Expose @SerializedName("follow_text")
    private String followText;
    
    @Expose @SerializedName("unfollow_text")
    private String unfollowText;
    
    @Expose @SerializedName("style")
    private BelsatroStyle style;
    
    public BelsatroImageData getFollowIcon() {
        return followIcon;
    }
    
    public String getFollowText() {
        return followText;
    }
    
    public BelsatroStyle getStyle() {
        return style;
    }
    
    public String getTopicKey() {
        return topicKey;
    }

    public BelsatroImageData getUnfollowIcon() {
        return unfollowIcon;
    }
    
    public String getUnfollowText() {
        return unfollowText;
    }
    
    public void setFollowIcon(BelsatroImageData followIcon) {
        this.followIcon = followIcon;
    }
    
    public void setFollowText(String followText) {
        this.followText = followText;
    }
    
    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }
    
    public void setTopicKey(String topicKey) {
        this.topicKey = topicKey;
    }
    
    public void setUnfollowIcon(BelsatroImageData unfollowIcon) {
        this.unfollowIcon = unfollowIcon;
    }
    
    public void setUnfollowText(String unfollowText) {
        this.unfollowText = unfollowText;
    }
    
    /**
     * Maps the given JsonObject to an instance through JsonObjectMapper; nothing is written to a
     * Realm here.
     */
    public static BelsatroFollowData readData(JsonObject json) {
        return JsonObjectMapper.fromJson(json, BelsatroFollowData.class);
    }
    
    /**
     * Performs the same mapping as readData, returning the object that JsonObjectMapper produces
     * from the given JsonObject.
     */
    public static BelsatroFollowData readFollow(Realm realm, JsonObject json) {
        return JsonObjectMapper.fromJson(json, BelsatroFollowData.class);
    }
}

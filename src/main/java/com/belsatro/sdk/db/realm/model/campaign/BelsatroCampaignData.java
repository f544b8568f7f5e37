/*
 * Holds one campaign as Gson reads it from JSON and Realm stores it: the keys of the campaign and
 * its article, a link, a code, a start and end time, and whether sign-in is needed. It offers
 * getters only, so nothing on the device changes these values after they are read.
 */
package com.belsatro.sdk.db.realm.model.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import java.util.Date;

/**
 * A campaign.
 */
public class BelsatroCampaignData extends RealmObject {

    @Expose
    @SerializedName("campaign_key")
    private String campaignKey;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("my_code")
    private String myCode;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    /**
     * A primitive, so it reads false when the JSON leaves out is_auth_required, rather than null.
     */
    @Expose
    @SerializedName("is_auth_required")
    private boolean isAuthRequired;

    public String getCampaignKey() {
        return campaignKey;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getLink() {
        return link;
    }

    public String getMyCode() {
        return myCode;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isAuthRequired() {
        return isAuthRequired;
    }
}

package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import java.util.Date;

/**
 * The state of a subscription.
 */
public class PurchaseSubscriptionData extends RealmObject {

    @Expose
    @SerializedName("is_auto_renew")
    private boolean isAutoRenew;

    @Expose
    @SerializedName("grace_end")
    private Date graceEnd;

    @Expose
    @SerializedName("expiration")
    private Date expiration;

    @Expose
    @SerializedName("access")
    private boolean access;

    public boolean isAutoRenew() {
        return isAutoRenew;
    }

    public Date getGraceEnd() {
        return graceEnd;
    }

    public Date getExpiration() {
        return expiration;
    }

    public boolean hasAccess() {
        return access;
    }

    public boolean inGracePeriod() {
        return graceEnd != null && new Date().before(graceEnd);
    }
}

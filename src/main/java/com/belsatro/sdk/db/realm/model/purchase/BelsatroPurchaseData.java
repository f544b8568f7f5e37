/*
 * Records one purchase made in a shop, keyed by its order ID. It holds store identifiers and a
 * token, type, status, price and currency, timestamps, optional subscription data and optional
 * vote data. Setting a vote also copies the vote's contest and participant keys into this object's
 * own fields. save writes the object through copyToRealmOrUpdate inside the caller's transaction
 * and returns the stored copy. getShopPurchases lists a shop's stored purchases, newest first, and
 * a local update time serves DataUpdateInterface.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A purchase made in a shop.
 */
public class BelsatroPurchaseData extends RealmObject implements DataUpdateInterface {

    /**
     * This key is not the primary key; orderID is. Two purchases with the same key but different
     * order IDs are therefore stored as separate records.
     */
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("shop_key")
    private String shopKey;

    @Expose
    @SerializedName("package_key")
    private String packageKey;

    /**
     * Primary key, so saving a purchase whose order ID is already stored replaces that record
     * instead of adding a new one.
     */
    @PrimaryKey
    @Expose
    @SerializedName("order_id")
    private String orderID;

    @Expose
    @SerializedName("play_id")
    private String playID;

    @Expose
    @SerializedName("purchase_token")
    private String purchaseToken;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("currency")
    private String currency;

    /**
     * Kept as the whole number that the JSON gives, and this class does no unit conversion on it.
     */
    @Expose
    @SerializedName("price")
    private long price;

    @Expose
    @SerializedName("offer_token")
    private String offerToken;

    @Expose
    @SerializedName("purchase_platform")
    private String purchasePlatform;

    @Expose
    @SerializedName("contest_key")
    private String contestKey;

    @Expose
    @SerializedName("participant_key")
    private String participantKey;

    @Expose
    @SerializedName("created")
    private Date created;

    @Expose
    @SerializedName("purchased_time")
    private Date purchasedTime;

    @Expose
    @SerializedName("acknowledged_time")
    private Date acknowledgedTime;

    @Expose
    @SerializedName("sub_data")
    private PurchaseSubscriptionData subData;

    @Expose
    @SerializedName("vote")
    private BelsatroPurchasedVote vote;

    /**
     * Local bookkeeping time with no JSON annotation; it changes only through
     * setInternalUpdateTime.
     */
    private Date internalUpdateTime;

    public String getKey() {
        return key;
    }

    public String getShopKey() {
        return shopKey;
    }

    public void setShopKey(String shopKey) {
        this.shopKey = shopKey;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getPlayID() {
        return playID;
    }

    public void setPlayID(String playID) {
        this.playID = playID;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public String getPurchasePlatform() {
        return purchasePlatform;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setPurchasedTime(Date purchasedTime) {
        this.purchasedTime = purchasedTime;
    }

    public void setAcknowledgedTime(Date acknowledgedTime) {
        this.acknowledgedTime = acknowledgedTime;
    }

    public BelsatroPurchasedVote getVote() {
        return vote;
    }

    /** Also sets the contest and participant keys that purchases are looked up by. */
    public void setVote(BelsatroPurchasedVote vote) {
        this.vote = vote;
        // A null vote clears the vote but leaves the contest and participant keys from an earlier
        // vote in place. For example, after setVote with contest "A" and then setVote(null),
        // contestKey stays "A".
        if (vote != null) {
            contestKey = vote.getContestKey();
            participantKey = vote.getParticipantKey();
        }
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    public PurchaseSubscriptionData getSubscriptionData() {
        return subData;
    }

    public boolean inGracePeriod() {
        // Returns false when there is no subscription data; otherwise the subscription data
        // decides.
        return subData != null && subData.inGracePeriod();
    }

    /**
     * Stores this purchase, or updates the stored one of the same order, and returns the stored
     * object. Must run inside a transaction.
     */
    public BelsatroPurchaseData save(Realm realm) {
        // Called on an unmanaged object, this returns the managed copy. Later changes to the
        // unmanaged object do not reach the stored record until it is saved again.
        return realm.copyToRealmOrUpdate(this);
    }

    public static RealmResults<BelsatroPurchaseData> getShopPurchases(Realm realm, String shopKey) {
        // Matches shopKey exactly and sorts by created in descending order, so the most recent
        // purchase comes first. The results are live Realm results.
        return realm.where(BelsatroPurchaseData.class).equalTo("shopKey", shopKey).sort("created", Sort.DESCENDING).findAll();
    }
}

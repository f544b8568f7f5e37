/*
 * Describes one package a shop sells: title, play ID, a price both as a number and as text, a vote
 * count, an image, navigation to follow after purchase, and style. Its price text comes either
 * from the stored priceString or from the shop's currency template filled by a formatter. The
 * package acts as an image identifier through its image field.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A package sold in a shop.
 */
public class BelsatroShopPackage extends RealmObject implements ImageIdentifierInterface {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * playId, price and priceString are all read from JSON, and price and priceString can also be
     * overwritten through their setters.
     */
    @Expose
    @SerializedName("play_id")
    private String playId;

    @Expose
    @SerializedName("price")
    private long price;

    @Expose
    @SerializedName("price_string")
    private String priceString;

    /**
     * A missing "vote_count" reads as 0.
     */
    @Expose
    @SerializedName("vote_count")
    private int voteCount;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("after_purchase_navigation")
    private BelsatroNavigationData afterPurchaseNavigation;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayId() {
        return playId;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getPriceString() {
        return priceString;
    }

    public void setPriceString(String priceString) {
        this.priceString = priceString;
    }

    public int getVoteCount() {
        return voteCount;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroNavigationData getAfterPurchaseNavigation() {
        return afterPurchaseNavigation;
    }

    @Override
    public String getImageKey() {
        // A package without an image gives null.
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }

    /**
     * The price text of the shop's currency template with its wildcards filled, or the store's own
     * price text when the shop has no template.
     */
    public String getPriceString(ShopWildCardFormatter formatter, BelsatroShopData shop) {
        // The template path needs the shop, its currency template and the formatter all to be
        // non-null. For example, a shop whose currencyTemplate is null, or a null formatter, falls
        // back to the stored priceString, which may itself be null.
        if (shop != null && shop.getCurrencyTemplate() != null && formatter != null) return formatter.format(shop.getCurrencyTemplate());
        return priceString;
    }
}

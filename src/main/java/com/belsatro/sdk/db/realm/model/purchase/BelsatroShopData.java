/*
 * Describes a shop as parsed from JSON: title and type, style, image, article, the packages for
 * sale, an ok button, and currency and text templates. Packages use the shop's currency template,
 * through BelsatroShopPackage.getPriceString, to build their price text. The shop also keeps a
 * local time for the last update of the user's purchases, which is not part of the JSON. Shops are
 * found by key with getShop, and the image choosers pass the shop itself to the shared image
 * utility.
 */
package com.belsatro.sdk.db.realm.model.purchase;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;
import java.util.Locale;

/**
 * A shop and its packages.
 */
public class BelsatroShopData extends RealmObject implements ImageIdentifierInterface {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("shop_type")
    private String shopType;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    /**
     * Kept in JSON order, and findFirstPackage relies on that order to pick the first package.
     */
    @Expose
    @SerializedName("packages")
    private RealmList<BelsatroShopPackage> packages;

    @Expose
    @SerializedName("ok_button")
    private BelsatroSimpleButtonData okButton;

    @Expose
    @SerializedName("currency_symbol")
    private String currencySymbol;

    /**
     * When set, and a formatter is given, this template replaces each package's own priceString in
     * BelsatroShopPackage.getPriceString.
     */
    @Expose
    @SerializedName("currency_template")
    private String currencyTemplate;

    @Expose
    @SerializedName("title_template")
    private String titleTemplate;

    @Expose
    @SerializedName("description_template")
    private String descriptionTemplate;

    /**
     * Has no JSON annotation and is set only through its setter in the shown code.
     */
    private Date internalMyPurchaseUpdateTime;

    public String getKey() {
        return key;
    }

    public String getShopType() {
        return shopType;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public RealmList<BelsatroShopPackage> getPackages() {
        return packages;
    }

    public BelsatroSimpleButtonData getOkButton() {
        return okButton;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyTemplate() {
        return currencyTemplate;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    public Date getInternalMyPurchaseUpdateTime() {
        return internalMyPurchaseUpdateTime;
    }

    public void setInternalMyPurchaseUpdateTime(Date internalMyPurchaseUpdateTime) {
        this.internalMyPurchaseUpdateTime = internalMyPurchaseUpdateTime;
    }

    @Override
    public String getImageKey() {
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

    public BelsatroShopPackage findFirstPackage() {
        // Returns null when the shop has no package list or only an empty one.
        return packages != null && !packages.isEmpty() ? packages.get(0) : null;
    }

    /**
     * A price in the currency unit with two decimals, e.g. 4.99.
     */
    public String formatPrice(double price) {
        // Uses the device's default locale, so the decimal separator follows that locale. For
        // example, 4.5 gives "4.50", or "4,50" in a locale that writes a decimal comma. No
        // currency symbol is added.
        return String.format(Locale.getDefault(), "%.2f", price);
    }

    public static BelsatroShopData getShop(Realm realm, String key) {
        // A null key returns null without a query.
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroShopData.class, "key", key);
    }
}

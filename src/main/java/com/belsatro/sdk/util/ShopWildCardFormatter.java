/*
 * Shop text formatter that registers placeholders for participant title, contest title, user name,
 * price and currency symbol. Each placeholder reads the object's fields when format runs, not when
 * it is registered. Contest data and a participant set later through the chaining setters
 * therefore still take effect. Missing data falls back to a fixed word or an empty string.
 */
package com.belsatro.sdk.util;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public final class ShopWildCardFormatter extends BelsatroContentWildcardFormatter {
    private BelsatroShopData shop;
    private BelsatroShopPackage shopPackage;
    private BelsatroContestData contestData;
    private BelsatroParticipantData participant;

    public ShopWildCardFormatter(BelsatroShopData shop, BelsatroShopPackage shopPackage) {
        wildcards.put("participant_title", () -> {
            final String title = participant != null ? participant.getTitle() : null;
            return title != null ? title : "participant";
        });
        wildcards.put("contest_title", () -> {
            final String title = contestData != null ? contestData.getTitle() : null;
            return title != null ? title : "title";
        });
        wildcards.put("user_name", () -> {
            final String userFullName = BelsatroSettings.user().getFullName();
            return userFullName != null ? userFullName : "user";
        });
        wildcards.put("price", () -> {
            if (shopPackage != null && shop != null) {
                // getPrice is divided by 100.0, so 499 becomes 4.99 before the shop formats it.
                double price = shopPackage.getPrice() / 100.0;
                return shop.formatPrice(price);
            } else {
                return "";
            }
        });
        wildcards.put("currency_symbol", () -> {
            if (shopPackage != null && shop != null) {
                String priceString = shopPackage.getPriceString();
                if (!CTextUtils.isEmpty(priceString)) {
                    // Strips every digit and dot from the price string, then appends the shop's
                    // symbol. "4.99" leaves just the symbol, while "€4,99" leaves "€," followed by
                    // the symbol.
                    priceString = priceString.replaceAll("\\d|\\.", "") + shop.getCurrencySymbol();
                    return priceString;
                }
            }
            // Reached when there is no package or no shop, or when the price string is empty.
            return shop != null ? shop.getCurrencySymbol() : "";
        });
        // These fields are assigned after the lambdas are registered. That order is safe because
        // the lambdas read the fields only at format time.
        this.shop = shop;
        this.shopPackage = shopPackage;
    }

    public ShopWildCardFormatter setContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
        return this;
    }

    public ShopWildCardFormatter setParticipant(BelsatroParticipantData participant) {
        this.participant = participant;
        return this;
    }
}

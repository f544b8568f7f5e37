/*
 * Builds configured BelsatroSdkHelper instances for a shop, for its purchases and for a single
 * subscription. Each one pairs a Realm transaction that reads stored data with a web request and
 * an update interval. The transactions return detached copies made by copyFromRealm, or null in
 * the cases each method checks for. updateSubscription reuses subscriptionHelper with a zero
 * interval and only logs what it gets. checkExpiredSubscriptions runs an asynchronous query that
 * hands at most one expired, still-granted purchase to updateSubscription.
 */
package com.belsatro.sdk;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.shop.FetchBelsatroShop;
import com.belsatro.sdk.service.web.request.shop.FetchMyShopPurchases;
import com.belsatro.sdk.service.web.request.shop.RestoreSubscription;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("UnusedReturnValue")
public final class ShopHelper {

    /**
     * Log tag for every QLog call here, and also the tag passed to the shouldUpdate check.
     */
    private static final String TAG = "SDK-Shop";

    public static BelsatroSdkHelper<List<BelsatroPurchaseData>> shopPurchasesHelper(String shopKey) {
        final String sdkTag = "shop-helper";
        BelsatroSdkHelper<List<BelsatroPurchaseData>> sdkHelper = new BelsatroSdkHelper<>();
        sdkHelper.setTag(sdkTag);
        sdkHelper.key = shopKey;
        // The lambda reads sdkHelper.getUpdateInterval() only when the transaction runs, so the
        // check uses the four-hour interval set further down, or any later override.
        sdkHelper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            List<BelsatroPurchaseData> purchases = BelsatroPurchaseData.getShopPurchases(realm, shopKey);
            // Only an empty purchase list triggers the timestamp check; if the shop record is also
            // missing, the empty list is copied and returned as is.
            if(purchases.isEmpty()) {
                BelsatroShopData shop = BelsatroShopData.getShop(realm, shopKey);
                if(shop != null) {
                    Date internalTimestamp = shop.getInternalMyPurchaseUpdateTime();
                    // Returns null instead of the empty list when shouldUpdate finds the shop's
                    // purchase-update timestamp due.
                    if(BelsatroUtil.time().shouldUpdate(TAG, internalTimestamp, sdkHelper.getUpdateInterval())) {
                        return null;
                    }
                }
            }
            // copyFromRealm gives unmanaged copies that stay readable after the Realm transaction
            // closes.
            return realm.copyFromRealm(purchases);
        });

        sdkHelper.request = new FetchMyShopPurchases(null);
        // After the fetch, stamps the shop's purchase-update time with the current date,
        // synchronously, so the next read's shouldUpdate check measures from this request; nothing
        // is stamped if the shop is not stored.
        sdkHelper.request.setOnAfterRequestListener(request -> {
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroShopData shop = BelsatroShopData.getShop(realm, shopKey);
                if(shop != null) {
                    shop.setInternalMyPurchaseUpdateTime(new Date());
                    realm.copyToRealmOrUpdate(shop);
                }
            }).runTransactionSync();
        });

        // 4 hours is 14,400,000 ms.
        long updateInterval = TimeUnit.HOURS.toMillis(4);
        sdkHelper.setUpdateInterval(updateInterval);
        return sdkHelper;
    }

    /**
     * Keyed by shop, while the stored purchase is matched, and the restore request sent, by
     * purchase token.
     */
    public static BelsatroSdkHelper<BelsatroPurchaseData> subscriptionHelper(String shopKey, String packageKey, String token) {
        final String sdkTag = "subscription-helper";
        BelsatroSdkHelper<BelsatroPurchaseData> sdkHelper = new BelsatroSdkHelper<>();
        sdkHelper.setTag(sdkTag);
        sdkHelper.key = shopKey;
        sdkHelper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // Looks up the purchase whose purchaseToken equals the given token; with no match the
            // transaction returns null.
            BelsatroPurchaseData purchase = (BelsatroPurchaseData) RealmQueryHelper.findFirstByField(realm, BelsatroPurchaseData.class, "purchaseToken", token);
            if(purchase == null) {
                return null;
            }

            // Stored access is stale when it expired before the last update but is still granted
            PurchaseSubscriptionData subData = purchase.getSubscriptionData();
            // Example: last updated on the 10th, expiring on the 8th, access still true gives
            // null; access false, or an expiry after the update, returns the stored copy.
            if(subData != null) {
                Date internalUpdate = purchase.getInternalUpdateTime();
                Date end = subData.getExpiration();
                if(internalUpdate != null && end != null && end.before(internalUpdate)) {
                    if(subData.hasAccess()) {
                        return null;
                    }
                }
            }
            return realm.copyFromRealm(purchase);
        });

        sdkHelper.request = new RestoreSubscription(token, shopKey, packageKey);

        // 7 days is 604,800,000 ms.
        long updateInterval = TimeUnit.DAYS.toMillis(7); // Weekly update
        sdkHelper.setUpdateInterval(updateInterval);
        return sdkHelper;
    }

    public static BelsatroSdkHelper<BelsatroShopData> shopHelper(String shopKey) {
        final String sdkTag = "shop-helper";
        BelsatroSdkHelper<BelsatroShopData> sdkHelper = new BelsatroSdkHelper<>();
        sdkHelper.setTag(sdkTag);
        sdkHelper.key = shopKey;
        sdkHelper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            BelsatroShopData shop = BelsatroShopData.getShop(realm, shopKey);
            if(shop == null) {
                return null;
            }

            return realm.copyFromRealm(shop);
        });
        // With an empty shopKey no FetchBelsatroShop request is assigned, and request keeps
        // whatever value the helper starts with.
        if(!CTextUtils.isEmpty(shopKey)) {
            sdkHelper.request = new FetchBelsatroShop(shopKey);
        }

        // 1 hour is 3,600,000 ms, the shortest interval of the three helpers.
        long updateInterval = TimeUnit.HOURS.toMillis(1);
        sdkHelper.setUpdateInterval(updateInterval);
        return sdkHelper;
    }

    // Helper for updating
    public static void updateSubscription(BelsatroPurchaseData purchase) {
        // Takes shop, package and token from the given purchase and passes them to
        // subscriptionHelper; the onData callback below only logs.
        ShopHelper shop = BelsatroSDK.shop();
        String shopKey = purchase.getShopKey();
        String packageKey = purchase.getPackageKey();
        String token = purchase.getPurchaseToken();
        BelsatroSDK.getAppKey();
        // The zero interval overrides the weekly one set inside subscriptionHelper; load() starts
        // the read and its result, which may be null, arrives in onData.
        shop.subscriptionHelper(shopKey, packageKey, token)
            .setUpdateInterval(0L) // Force update
            .onData(data -> {
                if(data != null) {
                    QLog.d(TAG, "UpdateSub: for purchase[%s]", data.getKey());
                    PurchaseSubscriptionData subData = data.getSubscriptionData();
                    if(subData != null) {
                        Date end = subData.getExpiration();
                        QLog.d(TAG, "UpdateSub: Subscription status update access[%s] end[%s]",
                            subData.hasAccess(),
                            end != null ? end.toLocaleString() : "null");
                    } else {
                        QLog.w(TAG, "UpdateSub: No subscription for shop[%s]", data.getShopKey());
                    }
                } else {
                    QLog.d(TAG, "UpdateSub: No shop purchase found");
                }
            })
            .load();
    }

    public final void checkExpiredSubscriptions() {
        // Runs asynchronously, so the caller returns before the query and any updateSubscription
        // call happen.
        BelsatroRealmHelper.transaction(realm -> {
            Date now = BelsatroUtil.time().getDateNow();
            // Matches a purchase whose access is still granted but whose expiration is before now;
            // findFirst means at most one such purchase is handled per call, and others wait for
            // later calls.
            BelsatroPurchaseData expired = realm.where(BelsatroPurchaseData.class)
                .equalTo("subData.access", true)
                .lessThan("subData.expiration", now)
                .findFirst();

            if(expired != null) {
                // updateSubscription runs only when the purchase's package is stored; otherwise
                // the purchase is just logged by its key.
                BelsatroShopPackage shopPackage = realm.where(BelsatroShopPackage.class)
                    .equalTo("key", expired.getPackageKey())
                    .findFirst();
                if(shopPackage != null) {
                    QLog.d(TAG, "AppSubCheck: Found expired subscription[%s]", shopPackage.getPlayId());
                    updateSubscription(expired);
                } else {
                    QLog.d(TAG, "AppSubCheck: Unable to find package for purchase_key[%s]", expired.getKey());
                }
            } else {
                QLog.d(TAG, "AppSubCheck: all OK");
            }
        }).runTransactionAsync();
    }
}

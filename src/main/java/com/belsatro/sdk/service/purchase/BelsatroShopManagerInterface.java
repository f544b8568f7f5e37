/*
 * Contract of the shop manager that wraps billing. A connection is started with a Context and
 * ended, and status listeners report on it. Package listings, purchase history and subscription
 * state are loaded per shop or package. Purchases of single items, subscriptions and contest votes
 * are started from an activity. Purchase outcomes go to a ShopPurchaseListener, either the one set
 * for a shop key or one passed to a check call.
 */
package com.belsatro.sdk.service.purchase;

import android.content.Context;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import java.util.List;

public interface BelsatroShopManagerInterface {
    void addBillingClientListener(ShopManagerStatusListener listener);

    /**
     * The answer arrives through the listener, not a return value, while getShopPurchaseHistory
     * and getShopSubscriptionData return theirs directly.
     */
    void asyncCheckShopSubscriptionFromGooglePlay(String shopKey, ShopPurchaseListener listener);

    void buySingleItem(BelsatroBaseActivity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    void buySubscription(BelsatroBaseActivity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    /**
     * Vote purchases also take the contest and the participant the votes are for.
     */
    void buyVotes(BelsatroBaseActivity activity, BelsatroContestData contest, BelsatroParticipantData participant, BelsatroShopData shop, BelsatroShopPackage shopPackage);

    void checkPendingPurchase(BelsatroPurchaseData purchaseData, ShopPurchaseListener listener);

    void endConnection(ShopManagerStatusListener listener);

    List<BelsatroPurchaseData> getShopPurchaseHistory(BelsatroShopData shop);

    ShopSubscriptionData getShopSubscriptionData(BelsatroShopPackage shopPackage);

    void loadPackages(BelsatroShopData shop, ShopPackageListingUpdateListener listener);

    void setShopPurchaseListener(String shopKey, ShopPurchaseListener purchaseListener);

    void startConnection(Context context, ShopManagerStatusListener listener);
}

/*
 * Wraps a Play Billing client behind a request queue. Public calls package their work as Runnables
 * that run on one executor thread once the client is connected; otherwise they wait in
 * runOnConnect until setup finishes. A buy starts in internalBuy, which keeps a
 * BelsatroPurchaseData in the in-memory incomplete list. The client's update listener matches each
 * returned Purchase back to that record, or to a Realm record with the same order ID, and routes
 * it by purchase state. Purchased items are granted on the server, then consumed (one-time) or
 * acknowledged (subscription), and status is written back to Realm. Product details fetched by
 * loadPackages fill productDetailsMap and approvedPlayIDs, which later calls read for prices,
 * offer tokens and product types.
 */
package com.belsatro.shop;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchasedVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.web.request.shop.BuySingleItem;
import com.belsatro.sdk.service.web.request.shop.BuySubscription;
import com.belsatro.sdk.service.web.request.shop.VoteBuyAndConsume;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Drives Google Play Billing for Belsatro shops. It loads product details, launches purchases,
 * grants them on the Belsatro server and then consumes or acknowledges them on Play. Billing calls
 * run on one background thread, and results for the per-shop listeners are posted to the UI
 * thread.
 */
public class BelsatroShopManager extends BelsatroLogService implements BelsatroShopManagerInterface
{
    //region Variables
    private static final String TAG = "C-ShopManager";
    /**
     * consumePurchaseOnServer sends every type other than "subscription" and "vote" to the
     * single-item server request, so this tag takes that path.
     */
    private static final String TYPE_SINGLE_ITEM_PURCHASE = "single_item_purchase";
    /**
     * The vote type selects the VoteBuyAndConsume request and makes logAnalytic add the contest
     * and participant keys.
     */
    private static final String TYPE_VOTE = "vote";
    /**
     * Action names passed to the analytics builder; ACTION_PURCHASE is used for click, success and
     * fail events, ACTION_BUY only for subscription success.
     */
    private static final String ACTION_BUY = "buy";
    private static final String ACTION_PURCHASE = "purchase";
    /**
     * Status strings stored on BelsatroPurchaseData. Once a record holds STATUS_ACKNOWLEDGED,
     * savePurchaseHistoryStatus refuses to change it again.
     */
    private static final String STATUS_ACKNOWLEDGED = "acknowledged";
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_PURCHASED = "purchased";
    private static final String STATUS_UNSPECIFIED = "unspecified";
    /**
     * Code sent to status listeners through notifyBillingUnavailable when setup reported
     * BILLING_UNAVAILABLE.
     */
    private static final int CODE_BILLING_UNAVAILABLE = 3;
    /**
     * Local code for a dropped or missing client; decodeBillingResultCode maps it to
     * "SERVICE_DISCONNECTED", and it is passed as the error code when billingClient is null.
     */
    private static final int CODE_SERVICE_DISCONNECTED = -1;

    //region Store variables
    private final Set<String> approvedPlayIDs = new HashSet<>();
    /**
     * FIFO of requests that arrived while the client was not ready. onAfterBillingClientReady
     * drains it after a successful setup, and endConnection clears it.
     */
    private final LinkedList<Runnable> runOnConnect = new LinkedList<>();
    /**
     * Product details cache keyed by Play product ID. Entries are only added here, by loadPackages
     * callbacks, and later lookups for prices, product types and billing flows all read it.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    //endregion

    // For billing
    private BillingClient billingClient = null;

    /**
     * Given to the BillingClient builder as its purchase-update listener, and also called directly
     * by notifyPurchaseListener to replay queried purchases through the same routing.
     */
    private final PurchasesUpdatedListener purchaseListener;
    /**
     * Status listeners. Their count acts as a reference count, because endConnection only tears
     * the client down when removing the caller leaves the set empty.
     */
    private final Set<ShopManagerStatusListener> billingClientListeners = new HashSet<>();
    /**
     * Records for billing flows that launched but have not come back through the purchase listener
     * yet. The list is cleared at the start of each buy and an entry is removed once
     * handlePurchase has routed it.
     */
    private final List<BelsatroPurchaseData> incompletePurchaseHistoryList = new ArrayList<>();
    /**
     * One purchase listener per shop key; setting a listener for a key that already has one
     * replaces it.
     */
    private final Map<String, ShopPurchaseListener> listenerMap = new HashMap<>();

    /**
     * In debug mode startServiceConnection marks the client ready without connecting, loadPackages
     * returns every package without a query, and subscription data is built from package fields.
     */
    private boolean billingDebug = false;
    /**
     * Set while a startConnection call is in flight, so repeated startServiceConnection calls do
     * not open parallel connections.
     */
    private boolean isStarted = false;
    /**
     * True only after setup returned OK; cleared on disconnect, on endConnection, and when
     * executeServiceRequest finds the client itself not ready.
     */
    private boolean isReady = false;
    /**
     * Once setup reports BILLING_UNAVAILABLE this stays true until a later setup succeeds. While
     * it is set, startServiceConnection only notifies listeners and does not connect.
     */
    private boolean isBillingUnavailable = false;

    /**
     * Single worker thread, so queued billing requests run one at a time in submission order.
     */
    private final ExecutorService thread;
    /**
     * Written by the first task on the worker thread, so it stays null until that task has run;
     * isMyThread compares against it.
     */
    private Looper threadLooper;
    //endregion


    //region Constructor
    public BelsatroShopManager() {
        // Routes purchase updates by response code. OK and ITEM_ALREADY_OWNED are handled alike,
        // because both can carry purchases that still need granting.
        purchaseListener = (billingResult, purchases) -> {
            int billingResultCode = billingResult.getResponseCode();
            d("Purchase Listener Billing result code[%s] debug[%s] purchases[%s]",
                decodeBillingResultCode(billingResultCode),
                billingResult.getDebugMessage(),
                purchases != null ? purchases.size() : "null"
            );

            switch (billingResultCode) {
                case BillingClient.BillingResponseCode.OK:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // A successful code with no purchases reports error -20 to every record in the
                    // incomplete list, since none of them can be matched.
                    if (purchases == null || purchases.isEmpty()) {
                        notifyErrorAll(-20, "No purchase could be found");
                        d("No purchases for purchase listener");
                    }
                    else {
                        for (Purchase purchase : purchases) {
                            // Looks the purchase up first in memory by order ID or product ID,
                            // then in Realm by order ID.
                            BelsatroPurchaseData history = getIncompletePurchaseHistory(purchase);
                            if (history != null) {
                                handlePurchase(history, purchase);
                            }
                            else {
                                // A purchase with no matching record is only logged. It is neither
                                // granted on the server nor consumed here.
                                w("unknown purchaseHistory for orderID: %s", purchase.getOrderId());
                            }
                        }
                    }
                    break;

                // Every other code, including a user cancel, is reported to each incomplete
                // record. The records stay in the list until the next buy clears it.
                default:
                    notifyErrorAll(billingResultCode, billingResult.getDebugMessage());
                    w("No handling for responseCode: %s", billingResultCode);
                    break;
            }
        };

        // One named thread for all billing work.
        thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Belsatro-IAP"));
        // The first task prepares a Looper on the worker thread and records it, so isMyThread can
        // tell later whether code already runs there.
        thread.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            threadLooper = Looper.myLooper();
        });
    }
    //endregion


    // region Public methods
    @Override
    public void addBillingClientListener(ShopManagerStatusListener listener)
    {
        // Locked because status listeners can be added and notified from different threads.
        synchronized (billingClientListeners) {
            billingClientListeners.add(listener);
        }
    }

    /**
     * Reports the active subscription for a shop from the subscriptions Play knows about. The
     * listener always gets onPurchaseSuccess, with null when nothing matches.
     */
    @Override
    public void asyncCheckShopSubscriptionFromGooglePlay(String shopKey, ShopPurchaseListener listener)
    {
        d("asyncCheckShopSubscriptionFromGooglePlay(%s)", shopKey);

        // Wrapped so the query waits for a connected client instead of failing straight away.
        executeServiceRequestOrStartService(() -> {
            long startTime = System.currentTimeMillis();
            final List<Purchase> combinedPurchases = new ArrayList<>();

            // When subscriptions are unsupported, or the client is null, combinedPurchases stays
            // empty and the listener receives null.
            if (areSubscriptionsSupported()) {
                getPurchaseResultsAsync(BillingClient.ProductType.SUBS, (billingResult, purchases) -> {
                    d("Querying purchases and subscriptions elapsed time: %dms", System.currentTimeMillis() - startTime);

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Only an OK result contributes purchases. An error still notifies, with
                        // the empty list, which becomes onPurchaseSuccess(null).
                        combinedPurchases.addAll(purchases);
                    } else {
                        e("Got an error response trying to query subscription purchases");
                    }

                    notifySubscriptionListenerFromGooglePlay(shopKey, combinedPurchases, listener);
                });
                // Returning here keeps the listener from being notified twice, once by the
                // callback and once below.
                return; // the subscription callback above notifies
            }else{
                w("Subscriptions are not supported");
            }
            notifySubscriptionListenerFromGooglePlay(shopKey, combinedPurchases, listener);
        });
    }

    /**
     * Asks the live client whether the subscriptions feature is available. Without a client the
     * answer is false, and any non-OK result is logged and treated as unsupported.
     */
    public boolean areSubscriptionsSupported()
    {
        if (billingClient == null) {
            return false;
        }

        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            QLog.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Starts a one-time purchase. makePurchaseData defaults the type to "subscription", so the
     * type is overwritten before the buy begins.
     */
    @Override
    public void buySingleItem(BelsatroBaseActivity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage)
    {
        BelsatroPurchaseData purchaseData = makePurchaseData(shop, shopPackage, null, null);
        purchaseData.setType(TYPE_SINGLE_ITEM_PURCHASE);
        internalBuy(activity, purchaseData, shop);
    }

    /**
     * Starts a subscription purchase. makePurchaseData has already put the highest-priced offer's
     * token on the record, and internalBuy passes it to the billing flow.
     */
    @Override
    public void buySubscription(BelsatroBaseActivity activity, BelsatroShopData shop, BelsatroShopPackage shopPackage)
    {
        BelsatroPurchaseData purchaseData = makePurchaseData(shop, shopPackage, null, null);
        purchaseData.setType("subscription");
        internalBuy(activity, purchaseData, shop);
    }


    /**
     * Starts a vote purchase. The contest and participant keys are kept in the record's vote, and
     * the server grant after payment reads them from there.
     */
    @Override
    public void buyVotes(BelsatroBaseActivity activity, BelsatroContestData contest, BelsatroParticipantData participant, BelsatroShopData shop, BelsatroShopPackage shopPackage)
    {
        BelsatroPurchaseData purchaseData = makePurchaseData(shop, shopPackage, contest, participant);
        purchaseData.setType(TYPE_VOTE);
        internalBuy(activity, purchaseData, shop);
    }


    /**
     * Resolves a stored pending purchase by querying one-time purchases and finding the one with
     * the same order ID. The listener is called directly from the billing callback, not posted to
     * the UI thread like notifySuccess and notifyError.
     */
    @Override
    public void checkPendingPurchase(BelsatroPurchaseData purchaseData, ShopPurchaseListener listener) {
        // Only records whose status is STATUS_PENDING are checked. Any other record gets error -14
        // at once, on the caller's thread.
        if (!STATUS_PENDING.equals(purchaseData.getStatus())) {
            w("checkPendingPurchase: purchase not PENDING");
            listener.onPurchaseError(purchaseData, -14, "Non pending purchase check");
            return;
        }

        final String orderID = purchaseData.getOrderID();
        d("check pvp orderID[%s]", orderID);

        executeServiceRequestOrStartService(() -> {
            long startTime = System.currentTimeMillis();

            getPurchaseResultsAsync(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
                d("Querying purchases elapsed time: %dms", System.currentTimeMillis() - startTime);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    d("Skipped subscription purchases query since they are not supported");
                } else {
                    w("queryPurchases() got an error response code: %d", billingResult.getResponseCode());
                }

                // Stops with error -11 when the client has gone or the query failed.
                if (billingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    w("Billing client was null or result code[%d] was bad - quitting",
                            billingResult.getResponseCode());
                    listener.onPurchaseError(purchaseData, -11, "Billing result error ");
                    return;
                }

                d("Query inventory was successful.");
                d("Billing result code[%s] debug[%s] purchases[%s]",
                        decodeBillingResultCode(billingResult.getResponseCode()),
                        billingResult.getDebugMessage(),
                        purchases.size());

                // An empty inventory ends with error -14 and an empty message.
                if (purchases.isEmpty()) {
                    i("Billing result: no purchases");
                    listener.onPurchaseError(purchaseData, -14, "");
                    return;
                }

                for (Purchase purchase : purchases) {
                    // Matching here is by exact order ID only, unlike isHistoryAndPurchaseMatch,
                    // which also accepts a product ID match.
                    if (orderID.equals(purchase.getOrderId())) {
                        // An acknowledged purchase is saved and reported as success without
                        // contacting the server again.
                        if (purchase.isAcknowledged()) {
                            i("Purchase[%s] state: ACKNOWLEDGED", orderID);
                            savePurchaseHistoryStatus(purchaseData, STATUS_ACKNOWLEDGED, purchase);
                            listener.onPurchaseSuccess(purchaseData);
                            return;
                        }

                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PENDING:
                                d("Purchase[%s] state: PENDING", orderID);
                                // A purchase that is still pending is reported as error -30 and
                                // its stored status is left unchanged.
                                listener.onPurchaseError(purchaseData, -30, "Purchase is still pending");
                                break;

                            case Purchase.PurchaseState.PURCHASED:
                                i("Purchase[%s] state: PURCHASED", orderID);
                                savePurchaseHistoryStatus(purchaseData, STATUS_PURCHASED, purchase);
                                // A payment that completed is saved as purchased, then granted on
                                // the server and consumed on Play by
                                // consumePendingVotePurchaseOnServer, which reports to the same
                                // listener.
                                consumePendingVotePurchaseOnServer(purchaseData, purchase, listener);
                                break;

                            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                w("Purchase[%s] state: UNSPECIFIED_STATE", orderID);
                                // The unspecified state is saved and reported as error -20.
                                savePurchaseHistoryStatus(purchaseData, STATUS_UNSPECIFIED, purchase);
                                listener.onPurchaseError(purchaseData, -20, "Unspecified purchase status");
                                break;

                            default:
                                w("Purchase[%s] state[%s] package[%s] time[%s]", purchase.getPurchaseState(), purchase.getPackageName(), purchase.getPurchaseTime());
                        }
                        // Returns after the first purchase with a matching order ID, whatever its
                        // state.
                        return;
                    }
                }

                // No queried purchase carried this order ID, so the result is error -20.
                w("Unspecified pending purchase state");
                listener.onPurchaseError(purchaseData, -20, "Unspecified purchase status");
            });
        });
    }

    /**
     * Removes the caller's status listener and disconnects only when no listener remains. The
     * client reference is dropped, so a later startConnection builds a new one.
     */
    @Override
    public void endConnection(final ShopManagerStatusListener listener)
    {
        // Returns early while other status listeners remain, or when there is no client at all.
        if (billingClient == null || removeBillingClientListener(listener) > 0) {
            return;
        }
        d("endConnection()");
        // Queued requests are dropped, because they would otherwise run against the next client.
        synchronized (runOnConnect) {
            runOnConnect.clear();
        }

        billingClient.endConnection();
        billingClient = null;
        isReady = false;
        isStarted = false;
        // Listeners are notified after the removal above, so the caller that ended the connection
        // no longer receives this update.
        notifyBillingClientStatusUpdate(false, CODE_SERVICE_DISCONNECTED);
    }

    /**
     * Looked up under the map lock, because purchase results arrive on billing and server callback
     * threads.
     */
    public ShopPurchaseListener getPurchaseListener(String shopKey)
    {
        synchronized (listenerMap) {
            return listenerMap.get(shopKey);
        }
    }

    /**
     * Returns detached copies of every stored purchase record for the shop, whatever their status.
     * internalBuy uses them to find an earlier subscription to replace.
     */
    @Override
    public List<BelsatroPurchaseData> getShopPurchaseHistory(BelsatroShopData shop)
    {
        String shopKey = shop.getKey();

        return (List<BelsatroPurchaseData>) BelsatroRealmHelper.read(realm ->
            realm.copyFromRealm(realm.where(BelsatroPurchaseData.class).equalTo("shopKey", shopKey).findAll())
        ).getData();
    }

    /**
     * Builds price data for a subscription package. In debug mode it is made from package fields,
     * for example price 499 gives 499000 micros with a fixed one-month period.
     */
    @Override
    public ShopSubscriptionData getShopSubscriptionData(BelsatroShopPackage shopPackage)
    {
        if (billingDebug) {
            ShopSubscriptionData data = new ShopSubscriptionData();
            data.setPlayId(shopPackage.getPlayId());
            data.setPriceMicros(shopPackage.getPrice() * 1000L);
            data.setPriceString(shopPackage.getPriceString());
            data.setIso8601Duration("P1M");
            return data;
        }
        // Only a cached product of type SUBS yields data; one-time products and packages not
        // loaded yet give null.
        ProductDetails productDetails = productDetailsMap.get(shopPackage.getPlayId());
        if (productDetails != null && BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            // The highest-priced phase across all offers is used, so the result shows the regular
            // price rather than an intro or free phase.
            ProductDetails.PricingPhase pricingPhase = getPricingPhase(productDetails);
            if (pricingPhase == null) {
                return null;
            }
            ShopSubscriptionData data = new ShopSubscriptionData();
            data.setPlayId(productDetails.getProductId());
            data.setPriceMicros(pricingPhase.getPriceAmountMicros());
            data.setPriceString(pricingPhase.getFormattedPrice());
            data.setIso8601Duration(pricingPhase.getBillingPeriod());
            return data;
        }
        return null;
    }

    /**
     * Produces the purchasable package list for a shop and sends it to the listener on the UI
     * thread. When a query is needed the listener is called once per product type, after the
     * details have been cached.
     */
    @Override
    public void loadPackages(BelsatroShopData shop, ShopPackageListingUpdateListener listener)
    {
        // A null shop gets an empty list, delivered synchronously on the caller's thread.
        if (shop == null) {
            listener.onShopPackageListingUpdate(new ArrayList<>());
            return;
        }

        d("Load packages for shop[%s]", shop.getKey());

        List<BelsatroShopPackage> packages = shop.getPackages();
        List<BelsatroShopPackage> shopPackages = shop.getPackages();

        // call query if not already done or not in debug mode
        if (billingDebug || isAllPackagesApproved(shopPackages)) {
            // No query is made in debug mode or when every package's Play ID has already been
            // approved by an earlier load.
            notifyPackagesUpdate(listener, shop);
            return;
        }

        // The whole shop uses one product type, taken from its shop type, so mapProducts ends up
        // with at most one key.
        String productType = "subscription".equals(shop.getShopType())
                ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;

        // Build items to query
        final Map<String, List<QueryProductDetailsParams.Product>> mapProducts = new HashMap<>();
        for (BelsatroShopPackage belsatroShopPackage : packages) {
            List<QueryProductDetailsParams.Product> productList = mapProducts.get(productType);
            if (productList == null) {
                productList = new ArrayList<>();
            }
            String productID = belsatroShopPackage.getPlayId();
            // Packages without a Play ID are left out of the query.
            if (!TextUtils.isEmpty(productID)) {
                d("Load package[%s] product[%s] type[%s]", belsatroShopPackage.getKey(), productID, productType);

                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(productType)
                        .build();

                productList.add(product);
            }
            // The same list is put back under the same key on each pass, so it gathers all of the
            // shop's products.
            mapProducts.put(productType, productList);
        }

        for (String type : mapProducts.keySet()) {
            List<QueryProductDetailsParams.Product> productList = mapProducts.get(type);
            // Runs on the billing callback. The switch below only logs, and every response code
            // goes on to cache whatever details came back and notify the listener.
            internalQueryProductDetailsAsync(type, productList, (billingResult, productDetailsList) -> {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        i("ProductQuery result[OK] msg: %s", billingResult.getDebugMessage());
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        w("ProductQuery SERVICE result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                        break;

                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        i("ProductQuery result[USER_CANCELED] msg: %s", billingResult.getDebugMessage());
                        break;

                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        w("ProductQuery ITEM/FEATURE result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                        break;

                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        d("ProductQuery ITEM result[ITEM_ALREADY_OWNED] msg: %s", billingResult.getDebugMessage());
                        logProductDetails(productDetailsList);
                        break;

                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        e("ProductQuery ERROR result[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                        break;
                }

                for (ProductDetails productDetails : productDetailsList) {
                    debugProductDetail(productDetails);

                    // Caching by product ID lets later buys, price lookups and type checks find
                    // the details without another query.
                    productDetailsMap.put(productDetails.getProductId(), productDetails);
                }
                // A package is approved when its Play ID is in the cache, which also counts
                // details cached by earlier loads for other shops.
                for (BelsatroShopPackage shopPackage : packages) {
                    String playID = shopPackage.getPlayId();
                    if (productDetailsMap.containsKey(playID)) {
                        approvedPlayIDs.add(playID);
                    }
                }
                notifyPackagesUpdate(listener, shop);
            });
        }

    }

    /**
     * Read on later calls only; it does not change a connection that has already been made.
     */
    public void setBillingDebug(boolean billingDebug)
    {
        this.billingDebug = billingDebug;
    }

    /**
     * A later call for the same shop key replaces the earlier listener.
     */
    @Override
    public void setShopPurchaseListener(String shopKey, ShopPurchaseListener purchaseListener)
    {
        synchronized (listenerMap) {
            listenerMap.put(shopKey, purchaseListener);
        }
    }

    /**
     * Builds the client on the first call only. A later call while a client exists returns before
     * registering its listener, so that listener is not added to billingClientListeners.
     */
    @Override
    public void startConnection(final Context context, final ShopManagerStatusListener listener) {
        if (billingClient != null) {
            w("Billing client is already ready " + UUID.randomUUID().toString());
            return;
        }

        i("New Billing client was created " + UUID.randomUUID().toString());

        // Pending one-time purchases are enabled, so the purchase listener can receive PENDING
        // purchases, which handlePendingPurchaseUpdate stores.
        final PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();

        // Registered before connecting, so this listener sees the result of the setup it starts.
        addBillingClientListener(listener);
        startServiceConnection();
    }
    // endregion

    // region Private methods
    private void addIncompletePurchase(BelsatroPurchaseData purchase)
    {
        // Locked because the list is read and changed from purchase-listener callbacks as well as
        // from buys.
        synchronized (incompletePurchaseHistoryList) {
            d("Added incomplete purchase \ntype[%s]\npackage[%s]\nplayID[%s]",
                    purchase.getType(),
                    purchase.getPackageKey(),
                    purchase.getPlayID()
            );

            incompletePurchaseHistoryList.add(purchase);
        }
    }

    /**
     * Loads the shop and reports the package of an acknowledged purchase whose product ID matches
     * one of its packages. The break only leaves the package loop, so the last matching purchase
     * and product win; for example, with two acknowledged purchases for packages A then B, B is
     * reported.
     */
    private void checkShopSubscriptionFromPurchases(String shopKey, List<Purchase> purchases, ShopPurchaseListener listener)
    {
        // The result comes from the shop helper asynchronously. A null shop returns without
        // calling the listener.
        BelsatroSDK.shop().shopHelper(shopKey).onData(shop -> {
            if (shop == null) {
                return;
            }
            List<BelsatroShopPackage> packages = shop.getPackages();
            Purchase activeShopPurchase = null;
            BelsatroShopPackage activeShopPackage = null;
            for (Purchase purchase : purchases) {
                if (purchase.isAcknowledged()) {
                    for (String purchasePlayId : purchase.getProducts()) {
                        for (BelsatroShopPackage shopPackage : packages) {
                            if (purchasePlayId.equals(shopPackage.getPlayId())) {
                                activeShopPurchase = purchase;
                                activeShopPackage = shopPackage;
                                break;
                            }
                        }
                    }
                }
            }
            // No match is reported as success with null, meaning no active subscription.
            if (activeShopPackage == null) {
                listener.onPurchaseSuccess(null);
            }else{
                // The record is rebuilt from the package, with Play's order ID and token added,
                // and is not stored.
                BelsatroPurchaseData purchaseData = makePurchaseData(shop, activeShopPackage, null, null);
                purchaseData.setOrderID(activeShopPurchase.getOrderId());
                purchaseData.setPurchaseToken(activeShopPurchase.getPurchaseToken());
                listener.onPurchaseSuccess(purchaseData);
            }
        }).onError((response, status) -> {
            listener.onPurchaseSuccess(null);
        }).load();
    }

    /**
     * Called at the start of every buy, so only the flow launched next is matched from memory.
     */
    private void clearIncompletePurchaseHistory()
    {
        synchronized (incompletePurchaseHistoryList) {
            d("Clear incomplete purchase history oldSize[%d]", incompletePurchaseHistoryList.size());
            incompletePurchaseHistoryList.clear();
        }
    }

    /**
     * Consumes a purchase the server rejected with HTTP 400, then always reports an error. The
     * consume result's code and message are passed on, so a successful consume reaches the
     * listener as code 0 (OK).
     */
    private void completeFailedPurchase(final BelsatroPurchaseData data, final Purchase purchase)
    {
        executeServiceRequestOrStartService(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // Without a client nothing is consumed, and the error uses code -1.
            if (billingClient == null) {
                notifyError(data, CODE_SERVICE_DISCONNECTED, "Billing client is null");
                return;
            }

            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    w("Failed Purchase: Billing client consume async error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                }
                notifyError(data, billingResult.getResponseCode(), billingResult.getDebugMessage());
            });
        });
    }

    /**
     * Finishes a purchase the server accepted. One-time products are consumed and subscriptions
     * acknowledged, and success is saved as acknowledged and reported. A null client returns
     * without any callback.
     */
    private void completePurchase(final BelsatroPurchaseData data, final Purchase purchase)
    {
        executeServiceRequestOrStartService(() -> {
            if (billingClient == null) {
                return;
            }

            final ProductDetails productDetails = getProductDetails(purchase);
            // Missing details are treated as a one-time product, so the token is consumed.
            if (productDetails == null || BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        savePurchaseHistoryStatus(data, STATUS_ACKNOWLEDGED, purchase);
                        notifySuccess(data);
                    } else {
                        w("Complete Purchase: Billing client consume async error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                        notifyError(data, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                });
            }
            else if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()) && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscription success analytics carry the currency and price stored on
                        // the record.
                        logSubscriptionSuccessAnalytics(data);
                        savePurchaseHistoryStatus(data, STATUS_ACKNOWLEDGED, purchase);
                        notifySuccess(data);
                    }
                    else {
                        w("Billing client acknowledge error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                        notifyError(data, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                });
            }
        });
    }

    /**
     * Grants a pending vote purchase on the server, then consumes it on Play, and reports both
     * outcomes to the listener passed in rather than to the shop listener.
     */
    private void consumePendingVotePurchaseOnServer(BelsatroPurchaseData purchaseData, Purchase purchase, ShopPurchaseListener listener)
    {
        d("consumePendingVotePurchaseOnServer: %s", purchaseData.getOrderID());

        new VoteBuyAndConsume(
                purchaseData.getShopKey(),
                purchaseData.getPackageKey(),
                purchaseData.getVote().getContestKey(),
                purchaseData.getVote().getParticipantKey(),
                purchaseData.getVote().getCount(),
                purchase.getPurchaseToken(),
                BelsatroSDK.getAppKey()
        ).setOnAfterRequestListener(result -> {
            if (result) {
                ProductDetails productDetails = getProductDetails(purchase);
                // Only one-time or unknown products are consumed. A cached subscription product
                // gets no consume and no callback after a successful grant.
                if (productDetails == null || BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // The client can be gone by the time the server answers, so it is checked here
                    // rather than before the request.
                    if (billingClient == null) {
                        notifyError(purchaseData, CODE_SERVICE_DISCONNECTED, "Billing client is null");
                        return;
                    }

                    billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            savePurchaseHistoryStatus(purchaseData, STATUS_ACKNOWLEDGED, purchase);
                            listener.onPurchaseSuccess(purchaseData);
                        } else {
                            w("Consume: Billing client consume async error[%s] msg: %s", decodeBillingResultCode(billingResult.getResponseCode()), billingResult.getDebugMessage());
                            // A consume failure is reported as error -15; the server grant has
                            // already succeeded by this point.
                            listener.onPurchaseError(purchaseData, -15, "Unable to consume purchase on Google Play");
                        }
                    });
                }
            } else {
                // When the server refuses, the record is saved as unspecified and the listener
                // gets error -16.
                savePurchaseHistoryStatus(purchaseData, STATUS_UNSPECIFIED, purchase);
                listener.onPurchaseError(purchaseData, -16, "Unable to consume purchase on server");
            }
        }).runRequest();
    }

    /**
     * Grants the purchase on the Belsatro server according to its type: "subscription", "vote", or
     * anything else as a single item. Success continues to completePurchase and HTTP 400 goes to
     * completeFailedPurchase. Any other error is reported with the product list, and nothing is
     * consumed.
     */
    private void consumePurchaseOnServer(final BelsatroPurchaseData purchaseData, final Purchase purchase)
    {
        d("consumePurchaseOnServer: %s", purchaseData.getOrderID());

        // The product IDs are only used to build the error message below.
        final List<String> packages = purchase.getProducts();
        final String purchaseType = purchaseData.getType();

        if ("subscription".equals(purchaseType)) {
            new BuySubscription(
                    purchaseData.getShopKey(),
                    purchaseData.getPackageKey(),
                    purchase.getPurchaseToken(),
                    BelsatroSDK.getAppKey()
            ).setOnErrorListener(errorCode -> {
                // With HTTP 400 the Play purchase is consumed anyway and an error is reported. Any
                // other server error leaves the purchase unconsumed.
                if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Consume on Google Play even though the server rejected the purchase
                    completeFailedPurchase(purchaseData, purchase);
                } else {
                    String errorMessage = String.format("Belsatro server error during package[%s] buy and consume", BelsatroUtil.text().printList(packages));
                    notifyError(purchaseData, errorCode, errorMessage);
                }
            }).setOnSuccessListener(() -> completePurchase(purchaseData, purchase)).runRequest();
        }
        else if (TYPE_VOTE.equals(purchaseType)) {
            // Vote purchases send the contest, participant and vote count that makePurchaseData
            // copied from the package.
            new VoteBuyAndConsume(
                    purchaseData.getShopKey(),
                    purchaseData.getPackageKey(),
                    purchaseData.getVote().getContestKey(),
                    purchaseData.getVote().getParticipantKey(),
                    purchaseData.getVote().getCount(),
                    purchase.getPurchaseToken(),
                    BelsatroSDK.getAppKey()
            ).setOnErrorListener(errorCode -> {
                if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Consume on Google Play even though the server rejected the purchase
                    completeFailedPurchase(purchaseData, purchase);
                }
                else {
                    String errorMessage = String.format("Belsatro server error during package[%s] buy and consume", BelsatroUtil.text().printList(packages));
                    notifyError(purchaseData, errorCode, errorMessage);
                }
            }).setOnSuccessListener(() -> completePurchase(purchaseData,purchase)).runRequest();
        }
        else {
            // Every other type, including the single-item type, uses the single-item request.
            new BuySingleItem(
                    purchaseData.getShopKey(),
                    purchaseData.getPackageKey(),
                    purchase.getPurchaseToken(),
                    BelsatroSDK.getAppKey()
            ).setOnErrorListener(errorCode -> {
                if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Consume on Google Play even though the server rejected the purchase
                    completeFailedPurchase(purchaseData, purchase);
                }
                else {
                    String errorMessage = String.format("Belsatro server error during package[%s] buy and consume", BelsatroUtil.text().printList(packages));
                    notifyError(purchaseData, errorCode, errorMessage);
                }
            }).setOnSuccessListener(() -> completePurchase(purchaseData,purchase)).runRequest();
        }
    }


    /**
     * Pretty-prints each purchase's original JSON with an indent of two; parse failures are logged
     * as warnings instead of propagating.
     */
    private void debugPurchaseList(List<Purchase> purchases)
    {
        if (purchases == null) {
            return;
        }
        try {
            d("DEBUG purchases:");
            for (Purchase purchase : purchases) {
                d("Purchase History details:\n%s", new JSONObject(purchase.getOriginalJson()).toString(2));
            }
        }
        catch (Exception e) {
            w(e, "Product debug failed");
        }
    }

    /**
     * Maps a billing response code to a readable name for logs. Codes not listed give "?UNKNOWN?",
     * and the local -1 gives "SERVICE_DISCONNECTED".
     */
    private String decodeBillingResultCode(int code)
    {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case CODE_SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            default:
                return "?UNKNOWN?";
        }
    }

    /**
     * Returns whether the request was dealt with: run inline, handed to the worker, or dropped. A
     * false result tells the caller to queue it and reconnect.
     */
    private boolean executeServiceRequest(Runnable request)
    {
        if (request == null) {
            return true;
        }
        // With no client the request is dropped, listeners hear SERVICE_UNAVAILABLE, and true is
        // returned so the request is not queued.
        if (billingClient == null) {
            w("Unable to execute service request: Billing client is null");
            notifyBillingClientStatusUpdate(false, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return true;
        }

        // In debug mode only the isReady flag matters; otherwise the live client must also report
        // ready. Clearing isReady lets startServiceConnection begin a new connection.
        if (!isReady || (!billingClient.isReady() && !billingDebug)) {
            isReady = false;
            return false;
        }

        // Requests already on the worker thread run inline, which keeps nested requests from
        // queueing behind the task that issued them.
        if (isMyThread()) {
            request.run();
        }
        else {
            thread.execute(request);
        }

        return true;
    }

    /**
     * Queues the request when it cannot run yet and starts a connection. onAfterBillingClientReady
     * later replays it through this same method.
     */
    private void executeServiceRequestOrStartService(Runnable request)
    {
        if (!executeServiceRequest(request)) {
            synchronized (runOnConnect) {
                runOnConnect.add(request);
            }
            startServiceConnection();
        }
    }

    /**
     * Filters the shop's packages to approved Play IDs and writes Play's prices onto those package
     * objects. Prices are stored in hundredths of the currency unit, for example 4990000 micros /
     * 10000 = 499.
     */
    private List<BelsatroShopPackage> getApprovedPackages(BelsatroShopData shop)
    {
        List<BelsatroShopPackage> allPackages = shop.getPackages();
        List<BelsatroShopPackage> approvedPackages = new ArrayList<>();

        if (allPackages == null) {
            return approvedPackages;
        }

        for (BelsatroShopPackage shopPackage : allPackages) {
            String productId = shopPackage.getPlayId();
            if (!approvedPlayIDs.contains(productId)) {
                continue;
            }
            ProductDetails productDetails = productDetailsMap.get(productId);
            if (productDetails != null) {
                if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                    ProductDetails.PricingPhase bestPricingPhase = null;
                    // Starting at zero means free phases never win. If every phase is free, the
                    // package keeps its own price.
                    long highestPriceMicros = 0;
                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                    if (offerDetailsList != null) {
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                            List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                            for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                                // The highest-priced phase across all offers is chosen, for
                                // example a 0 trial phase and a 4990000 regular phase give
                                // 4990000.
                                if (highestPriceMicros < pricingPhase.getPriceAmountMicros()) {
                                    highestPriceMicros = pricingPhase.getPriceAmountMicros();
                                    bestPricingPhase = pricingPhase;
                                }
                            }
                        }
                    }
                    if (bestPricingPhase != null) {
                        shopPackage.setPriceString(bestPricingPhase.getFormattedPrice());
                        shopPackage.setPrice(highestPriceMicros / 10000);
                    }
                }
                else {
                    if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (oneTimePurchaseOfferDetails != null) {
                            shopPackage.setPriceString(oneTimePurchaseOfferDetails.getFormattedPrice());
                            shopPackage.setPrice(oneTimePurchaseOfferDetails.getPriceAmountMicros() / 10000);
                        }
                    }
                }
            }
            approvedPackages.add(shopPackage);
        }

        return approvedPackages;
    }

    /**
     * Finds the record for a purchase: first in memory, by order ID or product ID, then in Realm
     * by exact order ID. Null means the purchase is unknown.
     */
    private BelsatroPurchaseData getIncompletePurchaseHistory(Purchase purchase)
    {
        if (purchase == null) {
            return null;
        }

        synchronized (incompletePurchaseHistoryList) {
            for (BelsatroPurchaseData history : incompletePurchaseHistoryList) {
                if (isHistoryAndPurchaseMatch(purchase, history)) {
                    return history;
                }
            }
        }

        // copyFromRealm returns a detached copy that can be used and changed after the read ends.
        BelsatroPurchaseData data = (BelsatroPurchaseData) BelsatroRealmHelper.read(realm -> {
            BelsatroPurchaseData storedData = realm.where(BelsatroPurchaseData.class).equalTo("orderID", purchase.getOrderId()).findFirst();
            if (storedData != null) {
                return realm.copyFromRealm(storedData);
            }
            return null;
        }).getData();

        if (data != null) {
            d("Found purchase for orderID[%s] status[%s]", data.getOrderID(), data.getStatus());
        }

        return data;
    }

    /**
     * Formats Play IDs for logs as a bracketed, comma-separated list.
     */
    private String getPackagesLog(List<BelsatroShopPackage> packages)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        for (BelsatroShopPackage belsatroShopPackage : packages) {
            sb.append(belsatroShopPackage.getPlayId());
            sb.append(", ");
        }
        // Drops the trailing separator once the buffer is longer than four characters, for example
        // "[p1, p2, " becomes "[p1, p2" before the closing bracket.
        if (sb.length() > 4) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Picks the pricing phase with the highest price across all subscription offers. Null means
     * there are no offers or no phase with a positive price.
     */
    private static ProductDetails.PricingPhase getPricingPhase(ProductDetails productDetails)
    {
        ProductDetails.PricingPhase bestPricingPhase = null;
        long highestPriceMicros = 0;
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                    if (highestPriceMicros < pricingPhase.getPriceAmountMicros()) {
                        highestPriceMicros = pricingPhase.getPriceAmountMicros();
                        bestPricingPhase = pricingPhase;
                    }
                }
            }
        }
        return bestPricingPhase;
    }

    /**
     * Returns the cached details of the first product in the purchase that has any, or null when
     * none of its products are loaded.
     */
    private ProductDetails getProductDetails(Purchase purchase)
    {
        for (String purchasePlayID : purchase.getProducts()) {
            ProductDetails productDetails = productDetailsMap.get(purchasePlayID);
            if (productDetails != null) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Queries owned purchases of one product type. With a null client it returns without calling
     * the listener at all.
     */
    private void getPurchaseResultsAsync(String productType, final PurchasesResponseListener responseListener)
    {
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            d("asyncGetPurchases code[%s]: &s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            responseListener.onQueryPurchasesResponse(billingResult, purchases);
        });
    }

    /**
     * Writes a pending purchase's current state onto its record inside an async Realm transaction,
     * then reports success and opens the pending-purchase screen for the vote's contest.
     */
    private void handlePendingPurchaseUpdate(BelsatroPurchaseData previousData, Purchase purchase)
    {
        BelsatroRealmHelper.transaction(realm -> {
            d("HandlePendingVotePurchase: %s", purchase.getOrderId());

            // The record passed in is itself changed, not a copy, so the in-memory list entry sees
            // the new fields too.
            BelsatroPurchaseData data = previousData;

            data.setOrderID(purchase.getOrderId());

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    data.setStatus(STATUS_PENDING);
                    break;

                case Purchase.PurchaseState.PURCHASED:
                    // A purchased state is split by acknowledgement into acknowledged or
                    // purchased, each stamped with its own time.
                    if (purchase.isAcknowledged()) {
                        data.setAcknowledgedTime(new Date());
                        data.setStatus(STATUS_ACKNOWLEDGED);
                    }
                    else {
                        data.setPurchasedTime(new Date());
                        data.setStatus(STATUS_PURCHASED);
                    }
                    break;

                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    data.setStatus(STATUS_UNSPECIFIED);
            }

            data.setPurchaseToken(purchase.getPurchaseToken());

            List<String> playIdList = purchase.getProducts();
            if (!playIdList.isEmpty()) {
                // Only the first product ID is stored, because the record holds a single Play ID.
                data.setPlayID(playIdList.get(0));
            }

            data.setInternalUpdateTime(new Date());

            // The saved object is detached so it can be passed to listeners after the transaction.
            return realm.copyFromRealm(data.save(realm));
        }).onResult(result -> {
            d("HandlePendingVotePurchase afterTransaction[%s]", result != null);
            if (result != null) {
                notifySuccess(result);
                // The content target uses the contest key from the record's vote, which
                // makePurchaseData sets for vote buys.
                new OnBelsatroContentClick()
                        .setTarget("pending_purchase")
                        .setContestKey(previousData.getVote().getContestKey())
                        .openContent();
            }
            else {
                // A failed transaction reports error -555 with the record as it was passed in.
                notifyError(previousData, -555, "pending purchase");
            }
        }).runTransactionAsync();
    }

    /**
     * Routes a purchase by its Play state: pending ones are stored, purchased ones granted on the
     * server, unspecified ones reported as error -20. The record then leaves the incomplete list
     * whatever the state.
     */
    private void handlePurchase(BelsatroPurchaseData data, Purchase purchase)
    {
        if (purchase == null) {
            return;
        }

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PENDING:
                d("handlePurchase[%s] state: PENDING", purchase.getOrderId());
                handlePendingPurchaseUpdate(data, purchase);
                break;

            case Purchase.PurchaseState.PURCHASED:
                i("handlePurchase[%s] state: PURCHASED", purchase.getOrderId());
                consumePurchaseOnServer(data, purchase);
                break;

            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                w("handlePurchase[%s] state: UNSPECIFIED_STATE", purchase.getOrderId());
                notifyError(data, -20, "Purchase state is unspecified");
                break;

            default:
                w("handlePurchase ? orderID[%s] state[%s] package[%s] time[%s]", purchase.getOrderId(), purchase.getPurchaseState(), purchase.getPackageName(), purchase.getPurchaseTime());
        }

        // Removal runs after routing, so later updates for the same purchase can only be matched
        // through Realm by order ID.
        removeIncompletePurchase(purchase);
    }

    /**
     * Launches the Play billing flow for a package. The outcome comes back later through
     * purchaseListener, which matches it to the record added here.
     */
    private void internalBuy(final BelsatroBaseActivity activity, final BelsatroPurchaseData details, final BelsatroShopData shop)
    {
        // Clearing runs before the request is queued. From then on, older unresolved flows can
        // only be matched by a stored record with the same order ID.
        clearIncompletePurchaseHistory();
        executeServiceRequestOrStartService(() -> {

            final String packageKey = details.getPackageKey();
            final String packagePlayID = details.getPlayID();

            // A click event is logged each time the request runs, before any check can fail.
            logAnalytic(ACTION_PURCHASE, "click", details);

            if (billingClient == null) {
                notifyError(details, CODE_SERVICE_DISCONNECTED, "Billing client is null");
                return;
            }

            // Details must already be cached by loadPackages; otherwise the buy fails with error
            // -12.
            final ProductDetails productDetails = productDetailsMap.get(packagePlayID);
            if (productDetails == null) {
                w("Could not begin billing flow, ProductDetail productID[%s] not found for package: %s", packagePlayID, packageKey);
                notifyError(details, -12, String.format("No Product found for package: %s", packageKey));
                return;
            }

            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);

            // For subscriptions makePurchaseData set the token of the highest-priced offer;
            // one-time purchases have none and skip this.
            String packageOfferToken = details.getOfferToken();
            if (!CTextUtils.isEmpty(packageOfferToken)) {
                productDetailsParamsBuilder.setOfferToken(packageOfferToken);
            }

            final BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));

            // Replace an earlier purchased subscription of another product
            if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {

                // For a subscription, the first stored record with a different, non-empty Play ID
                // and a token becomes the subscription to replace, passed with replacement mode 1.
                // Records are read regardless of status.
                List<BelsatroPurchaseData> purchaseHistoryList = getShopPurchaseHistory(shop);
                if (purchaseHistoryList != null) {

                    for (BelsatroPurchaseData history : purchaseHistoryList) {
                        final String historyPlayID = history.getPlayID();
                        final String historyPurchaseToken = history.getPurchaseToken();

                        if (!TextUtils.isEmpty(historyPlayID) && !TextUtils.equals(historyPlayID, productDetails.getProductId())) {
                            if (!TextUtils.isEmpty(historyPurchaseToken)) {
                                paramsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(historyPurchaseToken)
                                        .setSubscriptionReplacementMode(1)
                                        .build());
                                break;
                            }
                        }
                    }
                }
            }

            final BillingFlowParams params = paramsBuilder.build();
            final BillingResult result = billingClient.launchBillingFlow(activity, params);
            int responseCode = result.getResponseCode();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    d("Shop Package[%s] billing flow launched", packageKey);
                    // The record joins the incomplete list only when the flow actually launched,
                    // so failed launches are never matched later.
                    addIncompletePurchase(details);
                    break;

                default:
                    w("Billing error[%s] for package[%s] error: %s", decodeBillingResultCode(result.getResponseCode()), packageKey, result.getDebugMessage());
                    // Already owned triggers a purchase query that replays owned purchases through
                    // purchaseListener. This record was not added to the list, so matching depends
                    // on a stored record with the purchase's order ID.
                    if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        queryPurchases(); // Trigger listener callbacks for finalizing purchase
                    }
                    else {
                        notifyError(details, responseCode, result.getDebugMessage());
                    }
            }
        });
    }

    /**
     * Queues a product details query. With a null client or an empty or null product list it is
     * skipped and the listener is never called.
     */
    private void internalQueryProductDetailsAsync(String productType, List<QueryProductDetailsParams.Product> productList, ProductDetailsResponseListener listener)
    {
        executeServiceRequestOrStartService(() -> {
            d("QueryProduct type[%s] list: %s", productType, productList);

            QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
            if (billingClient != null && productList != null && !productList.isEmpty()) {
                paramsBuilder.setProductList(productList);
                billingClient.queryProductDetailsAsync(paramsBuilder.build(), listener);
            }
        });
    }

    /**
     * True when every package's Play ID has been approved; an empty package list counts as all
     * approved.
     */
    private boolean isAllPackagesApproved(List<BelsatroShopPackage> shopPackages)
    {
        for (BelsatroShopPackage shopPackage : shopPackages) {
            if (!approvedPlayIDs.contains(shopPackage.getPlayId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A purchase matches a record when the order IDs are the same per CTextUtils.isSame, or when
     * any of its product IDs equals the record's Play ID. A new record without an order ID for
     * "p1" therefore matches any purchase of "p1".
     */
    private boolean isHistoryAndPurchaseMatch(Purchase purchase, BelsatroPurchaseData history)
    {
        if (purchase == null || history == null) {
            return false;
        }

        final String purchaseOrderID = purchase.getOrderId();
        final List<String> purchasePlayIDList = purchase.getProducts();

        boolean orderIDMatch = CTextUtils.isSame(purchaseOrderID, history.getOrderID());
        if (!orderIDMatch) {
            for (String purchasePlayID : purchasePlayIDList) {
                orderIDMatch = purchasePlayID.equals(history.getPlayID());
                if (orderIDMatch) {
                    break;
                }
            }
        }

        return orderIDMatch;
    }

    /**
     * Compares the current thread's Looper with the worker's. Threads without a Looper, and any
     * call before the worker's first task has run, give false.
     */
    private boolean isMyThread()
    {
        Looper currentThread = Looper.myLooper();
        return (currentThread != null && currentThread.equals(threadLooper));
    }

    /**
     * Short form for events with no response code or error message.
     */
    private static void logAnalytic(String action, String eventKey, BelsatroPurchaseData purchaseData)
    {
        logAnalytic(action, eventKey, purchaseData, null, null);
    }

    /**
     * Logs ID, name, description and type for each product on one line, removing the trailing ", "
     * when at least one product was written.
     */
    private void logProductDetails(List<ProductDetails> productDetailsList)
    {
        if (productDetailsList == null) {
            d("ProductList: NULL");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        int counter = 0;
        for (ProductDetails productDetails : productDetailsList) {
            sb.append(String.format("ProductDetail[%s] name[%s] desc[%s] type[%s]",
                    productDetails.getProductId(),
                    productDetails.getName(),
                    productDetails.getDescription(),
                    productDetails.getProductType())
            );
            sb.append(", ");
            counter++;
        }

        if (counter > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        d("ProductList: %s", sb.append("]").toString());
    }

    /**
     * Logs the subscription buy success event with the currency and price that makePurchaseData
     * stored on the record.
     */
    private void logSubscriptionSuccessAnalytics(BelsatroPurchaseData data)
    {
        BelsatroAnalytic.event("subscription_" + ACTION_BUY)
                .setAction(ACTION_BUY, "success")
                .addData("shop", data.getShopKey())
                .addData("package", data.getPackageKey())
                .addData("currency", data.getCurrency())
                .addData("value", data.getPrice())
                .log();
    }

    /**
     * Builds the purchase record for a buy from the shop, the package and, for votes, the contest
     * and participant. Price, currency and offer token come from cached Play details when they
     * exist.
     */
    private BelsatroPurchaseData makePurchaseData(BelsatroShopData shopData, BelsatroShopPackage shopPackage,
                                                  final BelsatroContestData contestData, final BelsatroParticipantData participantData)
    {
        final BelsatroPurchaseData purchaseData = new BelsatroPurchaseData();
        // Defaults the type to "subscription"; every buy method overwrites it with its own type.
        purchaseData.setType("subscription");

        // A vote object is attached to every record, with the package's vote count, and the
        // contest and participant keys stay null outside vote buys.
        BelsatroPurchasedVote vote = new BelsatroPurchasedVote();
        vote.setCount(shopPackage.getVoteCount());
        if (contestData != null) {
            vote.setContestKey(contestData.getKey());
        }
        if (participantData != null) {
            vote.setParticipantKey(participantData.getKey());
        }

        purchaseData.setVote(vote);
        purchaseData.setShopKey(shopData.getKey());
        purchaseData.setPackageKey(shopPackage.getKey());
        purchaseData.setPlayID(shopPackage.getPlayId());
        purchaseData.setCreated(new Date());
        purchaseData.setInternalUpdateTime(new Date());

        // Without cached details the record has no price, currency or offer token.
        ProductDetails productDetails = getProductDetails(shopPackage.getPlayId());
        if (productDetails != null) {
            // Take the price and currency from Google Play
            if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    purchaseData.setCurrency(offerDetails.getPriceCurrencyCode());
                    // Price is kept in hundredths of the currency unit, for example 990000 micros
                    // gives 99.
                    purchaseData.setPrice(offerDetails.getPriceAmountMicros() / 10000);

                }
            }
            else if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                if (subscriptionOfferDetailsList != null) {
                    String offerToken = null;
                    long highestPriceMicros = 0;
                    ProductDetails.PricingPhase bestPricingPhase = null;
                    ProductDetails.SubscriptionOfferDetails bestSubscriptionOfferDetails = null;
                    // Chooses the offer whose pricing phase has the highest price, so that offer's
                    // token, currency and price describe the regular plan.
                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                        List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
                        for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                            if (highestPriceMicros < pricingPhase.getPriceAmountMicros()) {
                                highestPriceMicros = pricingPhase.getPriceAmountMicros();
                                bestPricingPhase = pricingPhase;
                                bestSubscriptionOfferDetails = subscriptionOfferDetails;
                            }
                        }
                    }
                    if (bestPricingPhase != null) {
                        offerToken = bestSubscriptionOfferDetails.getOfferToken();
                        purchaseData.setOfferToken(offerToken);
                        purchaseData.setCurrency(bestPricingPhase.getPriceCurrencyCode());
                        purchaseData.setPrice(bestPricingPhase.getPriceAmountMicros() / 10000);
                    }
                }
            }
        }

        return purchaseData;
    }

    /**
     * Calls every status listener while holding the set's lock, on whichever thread reported the
     * change.
     */
    private void notifyBillingClientStatusUpdate(boolean connected, int responseCode)
    {
        d("BillingClientStatusUpdate: %s", connected);

        synchronized (billingClientListeners) {
            for (ShopManagerStatusListener listener : billingClientListeners) {
                listener.onShopManagerStatusUpdate(connected, responseCode);
            }
        }
    }

    /**
     * Reports billing as unavailable with code 3, the same code that startServiceConnection sends
     * on every call while billing stays unavailable.
     */
    private void notifyBillingUnavailable()
    {
        notifyBillingClientStatusUpdate(false, CODE_BILLING_UNAVAILABLE);
    }

    /**
     * Logs a fail event, even when the record is null, then posts the error to the shop's listener
     * on the UI thread if the record and a listener exist.
     */
    private void notifyError(final BelsatroPurchaseData data, int code, final String message)
    {
        logAnalytic(ACTION_PURCHASE, "fail", data, code, message);

        if(data == null) return;

        final ShopPurchaseListener listener = getPurchaseListener(data.getShopKey());
        if (listener == null) return;

        BelsatroWorkService.runOnUiThread(() -> listener.onPurchaseError(data, code, message));
    }

    /**
     * Sends the same error to every incomplete record without removing any of them.
     */
    private void notifyErrorAll(int code, String message)
    {
        w("notifyErrorAll(%d, %s)", code, message);
        synchronized (incompletePurchaseHistoryList) {
            for (BelsatroPurchaseData data : incompletePurchaseHistoryList) {
                notifyError(data, code, message);
            }
        }
    }

    /**
     * The approved list is computed on the UI thread when the post runs, and getApprovedPackages
     * writes Play prices onto the packages at that time.
     */
    private void notifyPackagesUpdate(ShopPackageListingUpdateListener callback, BelsatroShopData shopData)
    {
        BelsatroWorkService.runOnUiThread(() -> {
            final List<BelsatroShopPackage> packages;
            if (billingDebug) {
                packages = shopData.getPackages();
            }
            else {
                packages = getApprovedPackages(shopData);
            }

            d("notifying for shop[%s] approved packages: %s", shopData.getKey(), getPackagesLog(packages));
            callback.onShopPackageListingUpdate(packages);
        });
    }

    /**
     * Feeds queried purchases into purchaseListener as if Play had pushed an update. Only an OK
     * result with a live client gets through.
     */
    private void notifyPurchaseListener(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            w("Billing client was null or result code[%d] was bad - quitting",
                billingResult.getResponseCode());
            return;
        }

        d("Query inventory was successful.");

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                purchaseListener.onPurchasesUpdated(billingResult, purchases);
                break;
        }
    }

    /**
     * An empty purchase list means no subscription and gives onPurchaseSuccess(null). Otherwise
     * the shop's packages are checked for an acknowledged match.
     */
    private void notifySubscriptionListenerFromGooglePlay(String shopKey, List<Purchase> combinedPurchases, ShopPurchaseListener purchaseListener)
    {
        d("Query sub inventory was successful: %d", combinedPurchases.size());

        if(combinedPurchases.isEmpty()){
            purchaseListener.onPurchaseSuccess(null);
            return;
        }

        checkShopSubscriptionFromPurchases(shopKey, combinedPurchases, purchaseListener);
    }

    /**
     * Logs a success event, then posts to the shop's listener on the UI thread. Unlike
     * notifyError, a null record is not handled here.
     */
    private void notifySuccess(final BelsatroPurchaseData data)
    {
        logAnalytic(ACTION_PURCHASE,"success", data);

        final ShopPurchaseListener listener = getPurchaseListener(data.getShopKey());
        if (listener == null) return;

        BelsatroWorkService.runOnUiThread(() -> listener.onPurchaseSuccess(data));
    }

    /**
     * Takes queued requests one at a time and sends each back through
     * executeServiceRequestOrStartService. If the client drops again meanwhile, a request is
     * queued again and a new connection is started.
     */
    private void onAfterBillingClientReady()
    {
        Runnable runnable = null;
        synchronized (runOnConnect) {
            if (!runOnConnect.isEmpty()) {
                runnable = runOnConnect.poll();
            }
        }
        if (runnable != null) {
            executeServiceRequestOrStartService(runnable);
            onAfterBillingClientReady();
        }
    }

    /**
     * Collects owned one-time purchases and, where supported, subscriptions, then replays them
     * through purchaseListener so each is matched and finished.
     */
    private void queryPurchases() {
        executeServiceRequestOrStartService(() -> {
            long startTime = System.currentTimeMillis();
            getPurchaseResultsAsync(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
                d("Querying purchases elapsed time: %dms", System.currentTimeMillis() - startTime);

                /*
                 * Get purchases of type sub only on devices where subscriptions are
                 * supported. On devices where subscriptions are not supported we
                 * already got all the data we needed from the first call.
                 */
                if (areSubscriptionsSupported()) {
                    getPurchaseResultsAsync(BillingClient.ProductType.SUBS, (billingResultSubs, purchasesSubs) -> {

                        d("Querying purchases and subscriptions elapsed time: %dms", System.currentTimeMillis() - startTime);
                        d("Querying subscriptions result code: %d  res: %d", billingResultSubs.getResponseCode(), purchases.size());

                        if (billingResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Subscription purchases are appended to the list the one-time query
                            // returned, so a single list reaches the listener.
                            purchases.addAll(purchasesSubs);
                        }
                        else {
                            e("Got an error response trying to query subscription purchases");
                        }

                        // The one-time query's result decides whether the listener is called, so a
                        // failed subscription query still passes the one-time purchases on.
                        notifyPurchaseListener(billingResult, purchases);
                    });
                    return; // the subscription callback above notifies
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    d("Skipped subscription purchases query since they are not supported");
                } else {
                    w("queryPurchases() got an error response code: %d", billingResult.getResponseCode());
                }

                notifyPurchaseListener(billingResult, purchases);
            });
        });
    }

    /**
     * Returns how many status listeners remain after removal; endConnection only disconnects when
     * this is zero.
     */
    private int removeBillingClientListener(ShopManagerStatusListener callback)
    {
        int size;

        synchronized (billingClientListeners) {
            billingClientListeners.remove(callback);
            size = billingClientListeners.size();
        }

        return size;
    }

    /**
     * Removes the first record matching the purchase by order ID or product ID; a miss is logged
     * as a warning.
     */
    private void removeIncompletePurchase(Purchase purchase)
    {
        if (purchase == null) {
            return;
        }

        synchronized (incompletePurchaseHistoryList) {
            for (final Iterator<BelsatroPurchaseData> iterator = incompletePurchaseHistoryList.iterator(); iterator.hasNext(); ) {
                BelsatroPurchaseData history = iterator.next();
                if (isHistoryAndPurchaseMatch(purchase, history)) {
                    i("removeIncompletePurchase: %s", purchase.getOrderId());
                    iterator.remove();
                    return;
                }
            }
        }

        w("removeIncompletePurchase: No incomplete purchase found for orderID[%s]", purchase.getOrderId());
    }

    /**
     * Saves a record's new status synchronously in Realm. A record already acknowledged is left
     * alone, and a record without an order ID takes the purchase's, but only if it had none.
     */
    private void savePurchaseHistoryStatus(BelsatroPurchaseData data, final String status, Purchase purchase)
    {
        if (data == null) {
            e("No purchase data to save");
            return;
        }

        if (STATUS_ACKNOWLEDGED.equals(data.getStatus())) {
            w("Purchase[%s] is already acknowledged", data.getOrderID());
            return;
        }

        d("savePurchaseData[%s] status[%s]", data.getOrderID(), status);

        if (purchase != null) {
            final String dataOrderID = data.getOrderID();
            final String currentOrderID = purchase.getOrderId();
            // Differing order IDs are only logged, and the record keeps its own.
            if (dataOrderID != null && dataOrderID.equals(currentOrderID)) {
                i("PurchaseData orderID[%s] match", dataOrderID);
            } else if (dataOrderID == null) {
                d("No Purchase data orderID set, setting: %s", currentOrderID);
                data.setOrderID(currentOrderID);
            } else {
                w("Unknown status, pdOrderID[%s], pOrderID[%s]", dataOrderID, currentOrderID);
            }
        } else {
            d("No purchase to match orderID[%s]", data.getOrderID());
        }

        // A record with no order ID cannot be saved, because lookups in
        // getIncompletePurchaseHistory and checkPendingPurchase go by order ID.
        if (TextUtils.isEmpty(data.getOrderID())) {
            w("Could not save purchaseData: no order ID");
            return;
        }

        data.setStatus(status);
        data.setInternalUpdateTime(new Date());

        // Only the time field for the new status is stamped, acknowledged or purchased; other
        // statuses update only the internal time.
        switch (status) {
            case STATUS_ACKNOWLEDGED:
                data.setAcknowledgedTime(new Date());
                break;

            case STATUS_PURCHASED:
                data.setPurchasedTime(new Date());
                break;

        }

        BelsatroRealmHelper.transaction(realm -> {
            data.save(realm);
        }).onAfterTransaction(result -> {
            // After a successful save as acknowledged, an event with what 51 and the order ID as
            // obj is dispatched through the event service.
            if(result && STATUS_ACKNOWLEDGED.equals(status)){
                Message msg = new Message();
                msg.what = 51;
                msg.obj = data.getOrderID();
                BelsatroEventService.getInstance().dispatchEvent(msg);
            }
        }).runTransactionSync();
    }

    /**
     * Connects the client when it is neither ready nor already connecting. Debug mode marks it
     * ready, and a known billing-unavailable state only notifies listeners.
     */
    private void startServiceConnection()
    {
        if (billingDebug) {
            isReady = true;
            isStarted = false;
            return;
        }

        if (isBillingUnavailable) {
            notifyBillingUnavailable();
            return;
        }

        // Both flags must be false, so a connection that is ready or already under way is not
        // started again.
        if (!isReady && !isStarted) {
            isStarted = true;
            if (billingClient == null) {
                e("Trying to start service connection when billing client is null");
                return;
            }

            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // On success the flags are reset, listeners are told, and queued requests are
                    // replayed, in that order, so replayed requests see isReady true.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        i("Billing service has been connected");

                        isBillingUnavailable = false;
                        isStarted = false;
                        isReady = true;
                        notifyBillingClientStatusUpdate(true, billingResult.getResponseCode());
                        onAfterBillingClientReady();
                        return;
                    }

                    // Other failures are not reported to listeners, and isStarted stays set.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        isBillingUnavailable = true;
                        notifyBillingUnavailable();
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    w("onBillingServiceDisconnected()");
                    // Later requests see isReady false and wait in the queue for a reconnect.
                    isReady = false;
                    notifyBillingClientStatusUpdate(false, CODE_SERVICE_DISCONNECTED);
                }
            });
        }
    }

    /**
     * Looks up cached details by product ID; null means the product has not been loaded yet.
     */
    private ProductDetails getProductDetails(final String productId)
    {
        return productDetailsMap.get(productId);
    }

    private void debugProductDetail(final ProductDetails productDetail)
    {
    }
    // endregion

    // region Analytics
    private static void logAnalytic(String action, String event, BelsatroPurchaseData purchaseData, Integer responseCode, String errorMessage)
    {
        // Builds an analytics event named by the event key. Shop, package and, for votes, contest
        // and participant are added only when a record exists, and the code and error only when
        // given.
        CABuilder analytics = BelsatroAnalytic.event(event);
        if (purchaseData != null) {
            analytics.setAction(action)
                    .addData("shop", purchaseData.getShopKey())
                    .addData("package", purchaseData.getPackageKey());

            if (TYPE_VOTE.equals(purchaseData.getType())) {
                analytics.addData("contest", purchaseData.getVote().getContestKey());
                analytics.addData("participant", purchaseData.getVote().getParticipantKey());
            }
        }

        if (responseCode != null) {
            analytics.addData("code", responseCode.intValue());
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            analytics.addData("error", errorMessage);
        }

        analytics.log();
    }
    // endregion
}

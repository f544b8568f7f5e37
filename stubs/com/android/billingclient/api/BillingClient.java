// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 7), which no
// registry here serves. It answers unpaid: it connects, lists every queried product with a price,
// reports no purchases, and a launched billing flow ends USER_CANCELED. Only a test's own call
// (testRecordPurchase / testNextBuy) makes it report a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignores its argument, and build() never checks that it was called; the library's build()
         * throws IllegalArgumentException unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    // Test hooks: purchases the stand-in reports, and the result of the next billing flow.
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<String> testPurchaseTypes = new ArrayList<>();
    private static Purchase testNextBuy;

    /** Test hook: Play reports this purchase (of the given product type) as owned. */
    public static synchronized void testRecordPurchase(String productType, Purchase purchase) {
        testPurchaseTypes.add(productType);
        testPurchases.add(purchase);
    }

    /** Test hook: the next billing flow ends OK with this purchase instead of USER_CANCELED. */
    public static synchronized void testNextBuy(Purchase purchase) {
        testNextBuy = purchase;
    }

    /** Test hook: back to unpaid. */
    public static synchronized void testReset() {
        testPurchases.clear();
        testPurchaseTypes.clear();
        testNextBuy = null;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Always reports OK on the main looper and never calls onBillingServiceDisconnected; the
     * library binds to the Play service and can report errors or a lost connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /** Lists every queried product, priced 0.99, 1.99, ... EUR in query order; subscriptions monthly. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        int i = 0;
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            long micros = (i++ + 1) * 1_000_000L - 10_000L;
            String formatted = String.format(Locale.US, "€%.2f", micros / 1_000_000.0);
            list.add(new ProductDetails(product.getProductId(), product.getProductType(), micros, formatted, "EUR", "P1M"));
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    /**
     * Like queryProductDetailsAsync, this ignores isReady; the library answers
     * SERVICE_DISCONNECTED when the client is not connected.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (int i = 0; i < testPurchases.size(); i++) {
                if (testPurchaseTypes.get(i).equals(params.getProductType())) list.add(testPurchases.get(i));
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    /**
     * Shows no Play purchase screen and ignores the activity. It returns OK at once, and the
     * outcome reaches the listener later: USER_CANCELED, unless testNextBuy set a purchase, which
     * is then recorded as owned under the type of the first product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought;
        synchronized (BillingClient.class) {
            bought = testNextBuy;
            testNextBuy = null;
            if (bought != null) {
                testPurchaseTypes.add(params.getProductDetailsParamsList().get(0).getProductDetails().getProductType());
                testPurchases.add(bought);
            }
        }
        if (bought == null) {
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            List<Purchase> list = new ArrayList<>();
            list.add(bought);
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < testPurchases.size(); i++) {
                if (testPurchases.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    testPurchases.remove(i);
                    testPurchaseTypes.remove(i);
                    owned = true;
                    break;
                }
            }
        }
        BillingResult r = owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> listener.onConsumeResponse(r, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned = false;
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledge();
                    owned = true;
                }
            }
        }
        BillingResult r = owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }
}

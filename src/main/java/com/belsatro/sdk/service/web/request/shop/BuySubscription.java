/*
 * Sends a subscription purchase token and app key for one package to the subscription-buy endpoint
 * for the current user, then saves the purchase the server returns. setupRequest builds the URL
 * and JSON body. handleSuccessResult parses the body with the Realm Gson parser and upserts it in
 * a synchronous transaction. After the commit it dispatches event 50 when the code is 2xx. Failed
 * calls are logged together with the response text.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BuySubscription extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    public BuySubscription(String shopKey, String packageKey, String purchaseToken, String appKey) {
        // The shop and package keys are part of the request name, so subscriptions for different
        // packages get distinct names.
        super("BuySubscription[shop:" + shopKey + " package:" + packageKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        setShouldSkipIfAlreadyOngoing(true);
        // Both flags are kept by BaseBelsatroRequest and acted on there, not in this class.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("u", BelsatroSettings.user().getMyUserKey());
        // The template comes from api_post_buy_subscription, filled with packageKey. The current
        // user's key travels to makeApiUrl under "u".
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_subscription, packageKey), pathParams);
        requestBuilder.addHeader("Content-Type", "application/json");
        JSONObject jsonPayload = new JSONObject();
        // If a put or the pretty-print throws, the error is logged and posting continues with the
        // fields set so far.
        try {
            jsonPayload.put("purchase_token", purchaseToken);
            jsonPayload.put("app_key", appKey);
            d("Payload:\n%s", jsonPayload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }
        // The compact string is posted. The indented version exists only for the debug log.
        RequestBody requestBody = RequestBody.create(jsonPayload.toString(), OkCommand.MEDIA_TYPE_JSON);
        requestBuilder.url(url)
                .post(requestBody);
    }

    @Override
    public void handleSuccessResult(final int responseCode, JsonReader data) {
        // With no body there is nothing to store, and no event is dispatched.
        if (data != null) {
            // The stream is consumed here, before the transaction starts. A null parse result
            // leaves the transaction empty, but the after-commit callback still runs.
            final BelsatroPurchaseData myPurchase = BelsatroRealm.getGsonParser().fromJson(data, BelsatroPurchaseData.class);
            BelsatroRealmHelper.transaction(realm -> {
                if (myPurchase != null) {
                    // Upsert by primary key, so repeating the same purchase replaces the stored
                    // copy.
                    realm.copyToRealmOrUpdate(myPurchase);
                }
            }).onAfterTransaction(commitTransactionData -> {
                // Only notify on a 2xx response
                if (responseCode >= 200 && responseCode < 300) {
                    BelsatroEventService.getInstance().dispatchEvent(50);
                }
            }).runTransactionSync();
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {
        // Only a non-null Response is read, through getResponseString, for the warning.
        if (data != null) {
            w("errorResult: %s", BelsatroUtil.api().getResponseString(data));
        }
    }

}

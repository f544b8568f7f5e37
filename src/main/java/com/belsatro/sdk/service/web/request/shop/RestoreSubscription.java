/*
 * Asks the server to restore a subscription for the current user from a purchase token, then
 * stores the purchase record it returns. setupRequest posts purchase_token, the SDK-wide app key
 * and, when non-empty, shop_key as JSON. handleSuccessResult parses and upserts the purchase
 * inside one synchronous Realm transaction. No event is dispatched.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreSubscription extends BaseBelsatroRequest<JsonReader, Response> {

    private final String purchaseToken;
    private final String shopKey;
    private final String shopPackageKey;

    public RestoreSubscription(String purchaseToken, String shopKey, String shopPackageKey) {
        // The name holds no keys, so every restore request has the same name, whatever its token
        // or shop.
        super("RestoreSubscription[]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.purchaseToken = purchaseToken;
        this.shopKey = shopKey;
        this.shopPackageKey = shopPackageKey;
        setShouldSkipIfAlreadyOngoing(true);
        // These flags are stored on the base request and handled there.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("u", BelsatroSettings.user().getMyUserKey());
        // Unlike the buy requests, this template receives no format argument; only the user key is
        // passed under "u".
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_restore_subscription), pathParams);
        requestBuilder.addHeader("Content-Type", "application/json");
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("purchase_token", purchaseToken);
            // The app key comes from BelsatroSDK, not from a constructor argument.
            jsonPayload.put("app_key", BelsatroSDK.getAppKey());
            // An empty shopKey leaves the shop_key field out instead of sending it blank.
            if (!CTextUtils.isEmpty(shopKey)) {
                jsonPayload.put("shop_key", shopKey);
            }

            d("Payload:\n%s", jsonPayload.toString(2));
        } catch (JSONException e) {
            // Only logged; the body is posted with whatever fields were set before the exception.
            w(e, "Error making post JSON");
        }
        RequestBody requestBody = RequestBody.create(jsonPayload.toString(), OkCommand.MEDIA_TYPE_JSON);
        requestBuilder.url(url)
                .post(requestBody);
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        if (data != null) {
            BelsatroRealmHelper.transaction(realm -> {
                // Parsing runs inside the transaction, so a parse exception is raised from within
                // runTransactionSync.
                BelsatroPurchaseData myPurchase = BelsatroRealm.getGsonParser().fromJson(data, BelsatroPurchaseData.class);
                if (myPurchase != null) {
                    // Upserts by primary key, replacing a stored purchase with the same key.
                    realm.copyToRealmOrUpdate(myPurchase);
                }
            }).runTransactionSync();
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {

    }
}

/*
 * Posts a purchase token and app key for one package to the buy-and-consume endpoint on behalf of
 * the current user, then stores the purchase record the server returns. setupRequest builds the
 * URL and JSON body. handleSuccessResult parses the response with the Realm Gson parser and
 * upserts it in one synchronous Realm transaction. After that transaction commits, it dispatches
 * event 50, but only for a 2xx code.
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

public class BuySingleItem extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String purchaseToken;
    private final String appKey;

    /**
     * The request name embeds the shop and package keys, so requests for different packages carry
     * different names.
     */
    public BuySingleItem(String shopKey, String packageKey, String purchaseToken, String appKey) {
        super("BuySingleItem[shop:" + shopKey + " package:" + packageKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        // These flags are stored on the base request and read there; this class does not act on
        // them itself.
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> pathParams = new HashMap<>();
        // The user key is passed to makeApiUrl under "u", next to the path template that getString
        // fills with packageKey as a format argument.
        pathParams.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_and_consume, packageKey), pathParams);
        requestBuilder.addHeader("Content-Type", "application/json");
        JSONObject jsonPayload = new JSONObject();
        // A JSONException from a put or from the indented toString(2) is only logged. The body is
        // still sent with whatever fields were added before the failure.
        try {
            jsonPayload.put("purchase_token", purchaseToken);
            jsonPayload.put("app_key", appKey);
            d("Payload:\n%s", jsonPayload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }
        // The body uses the compact toString(), not the indented form logged above. Content-Type
        // is declared both by the explicit header and by the body's media type.
        RequestBody requestBody = RequestBody.create(jsonPayload.toString(), OkCommand.MEDIA_TYPE_JSON);
        requestBuilder.url(url)
                .post(requestBody);
    }

    @Override
    public void handleSuccessResult(final int responseCode, JsonReader data) {
        // A null reader means there is no body to parse, so nothing is stored and no event is
        // dispatched.
        if (data != null) {
            // Parsing happens before the transaction opens. If Gson yields null (for example, a
            // JSON null body), the transaction writes nothing but still reaches the after-commit
            // step.
            final BelsatroPurchaseData myPurchase = BelsatroRealm.getGsonParser().fromJson(data, BelsatroPurchaseData.class);
            BelsatroRealmHelper.transaction(realm -> {
                if (myPurchase != null) {
                    // copyToRealmOrUpdate replaces an existing object with the same primary key
                    // instead of adding a second copy.
                    realm.copyToRealmOrUpdate(myPurchase);
                }
            }).onAfterTransaction(commitTransactionData -> {
                // Only notify on a 2xx response
                if (responseCode >= 200 && responseCode < 300) {
                    // Because this runs after the commit, any listener reacting to the event finds
                    // the purchase already stored.
                    BelsatroEventService.getInstance().dispatchEvent(50);
                }
            }).runTransactionSync();
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {

    }
}

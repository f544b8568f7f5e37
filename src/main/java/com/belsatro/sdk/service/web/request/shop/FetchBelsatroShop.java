/*
 * Downloads one shop by key as of a given time and upserts it into Realm. The constructor fixes
 * the timestamp. setupRequest formats it with timeServerFormat and passes it to makeApiUrl under
 * "timestamp" for an unauthenticated GET. handleSuccessResult parses and stores the shop in one
 * synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchBelsatroShop extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final Date timestamp;

    public FetchBelsatroShop(String shopKey) {
        // Passes null so that the fallback in the two-argument constructor applies.
        this(shopKey, null);
    }

    public FetchBelsatroShop(String shopKey, Date timestamp) {
        super("FetchBelsatroShop[" + shopKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        // A null timestamp falls back to BelsatroUtil.time().getDateNowLastMinute(), so timestamp
        // is never null when the request is built.
        if (timestamp == null) {
            // The fallback is evaluated once, at construction. A request built now but run later
            // still sends the time captured here.
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        // Auth is disabled, and unlike the purchase requests, no user key is added to the URL.
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> params = new HashMap<>();
        // For example, a timestamp is turned into a string by timeServerFormat and handed over
        // under the "timestamp" key together with the shop-key template.
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_shop, shopKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        // With no body there is nothing to store.
        if (data == null)
            return;

        BelsatroRealmHelper.transaction(realm -> {
            // Parsing runs inside the transaction lambda, so a Gson exception is raised from
            // within runTransactionSync.
            BelsatroShopData shopData = BelsatroRealm.getGsonParser().fromJson(data, BelsatroShopData.class);
            if (shopData != null) {
                // Replaces any stored shop with the same primary key.
                realm.copyToRealmOrUpdate(shopData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {

    }
}

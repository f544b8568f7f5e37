/*
 * Fetches one page of the current user's shop purchases and upserts them into Realm, with paging
 * support through NextPageRequest. setupRequest adds the user key and, when present, the page
 * token. handleSuccessResult streams the response object, collecting the entries of "purchases"
 * and recording "next_page_key". It then writes the collected list in a single synchronous
 * transaction. A caller can read getNextPageKey after a response and pass it to
 * createNextPageRequest for the following page.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyShopPurchases extends BaseBelsatroRequest<JsonReader, Response> implements NextPageRequest {

    /**
     * The page token sent as "next". It is null for the first page, and in that case the parameter
     * is omitted.
     */
    private final String nextToken;
    /**
     * Stays null until a response containing next_page_key is parsed, so getNextPageKey returns
     * null before that or when the key is absent.
     */
    private String nextPageKey;

    public FetchMyShopPurchases(String nextToken) {
        super("FetchMyShopPurchases", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.nextToken = nextToken;
        setAuthEnabled(true);
    }

    @Override
    public BaseBelsatroRequest<?, ?> createNextPageRequest(String nextPageToken) {
        // The new request starts with only the token. This instance's nextPageKey is not copied
        // into it.
        return new FetchMyShopPurchases(nextPageToken);
    }

    @Override
    public String getNextPageKey() {
        return nextPageKey;
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        if (nextToken != null) {
            params.put("next", nextToken);
        }
        // The template takes no format argument; the user key and token are passed as the map.
        requestBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_my_shop_purchases), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        if (data == null)
            return;

        // Purchases are collected outside the transaction and written in one batch after parsing
        // ends.
        final List<BelsatroPurchaseData> myPurchases = new ArrayList<>();
        final Gson gson = BelsatroRealm.getGsonParser();
        // An exception while reading is logged and stops parsing. The purchases read before it are
        // still written below.
        try {
            data.beginObject();
            while (data.hasNext()) {
                String name = data.nextName();
                // Only "purchases" and "next_page_key" are handled; every other field's value is
                // skipped with skipValue.
                switch (name) {
                    case "purchases":
                        data.beginArray();
                        while (data.hasNext()) {
                            // Gson binds each array element straight from the stream into a
                            // BelsatroPurchaseData.
                            BelsatroPurchaseData myPurchase = gson.fromJson(data, BelsatroPurchaseData.class);

                            if (myPurchase != null) {
                                // Logging only; the element is added to the list on the next line
                                // either way.
                                d("myPurchase: %s", myPurchase.getPackageKey());
                            }
                            myPurchases.add(myPurchase);
                        }
                        break;
                    case "next_page_key":
                        // Overwrites any key from an earlier field, so the last next_page_key read
                        // wins.
                        nextPageKey = data.nextString();
                        d("Next key: %s", nextPageKey);
                        break;
                    default:
                        d("Skipping[%s]: ", name);
                        data.skipValue();
                }
            }
            data.endArray();
        } catch (Exception e) {
            w(e, "Problem storing event details");
        }

        // The transaction runs even when the list is empty. Because it upserts by primary key,
        // stored purchases that are absent from this page are kept.
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(myPurchases);
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {

    }
}

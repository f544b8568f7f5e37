/*
 * Downloads one ad's data by its key with an unauthenticated GET. It parses the JSON body with the
 * Realm Gson parser into an AdData and stores it by insert-or-update in a synchronous Realm
 * transaction. Error responses are ignored, so a failed fetch leaves any stored ad as it was.
 */
package com.belsatro.sdk.service.web.request.ad;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import okhttp3.Request;
import okhttp3.Response;

public class FetchAdData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String adKey;

    public FetchAdData(String adKey) {
        // The request name carries the key, so key "top" gives "FetchAdData[top]" and each ad key
        // yields its own name.
        super(StringConcat.concat("FetchAdData[", adKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.adKey = adKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_ad, adKey))).get();
    }

    @Override
    public void handleSuccessResult(int code, JsonReader jsonObjectSource) {
        // With no reader there is nothing to parse, and nothing is written.
        if(jsonObjectSource == null) {
            return;
        }

        BelsatroRealmHelper.transaction(r -> {
            AdData data = BelsatroRealm.getGsonParser().fromJson(jsonObjectSource, AdData.class);
            // A null parse result is skipped because Realm's copyToRealmOrUpdate does not accept
            // null.
            if(data != null){
                r.copyToRealmOrUpdate(data);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response errorSource) {
        // do nothing
    }
}

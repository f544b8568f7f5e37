/*
 * Fetches one screen definition by screen key with an unauthenticated GET that carries a timestamp
 * query parameter. It saves the result to Realm by insert-or-update inside a synchronous
 * transaction. Parsing runs inside the transaction because readScreenData is given the Realm
 * instance. Error responses are ignored, leaving any stored screen as it was.
 */
package com.belsatro.sdk.service.web.request.app;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleScreen extends BaseBelsatroRequest<JsonReader, Response> {

    private final String screenKey;
    /**
     * Chosen once in the constructor, where a null argument becomes getDateNowLastMinute at that
     * moment. Later setupRequest calls therefore send the same value.
     */
    private final Date timestamp;

    public FetchSingleScreen(String screenKey) {
        this(screenKey, null);
    }

    public FetchSingleScreen(String screenKey, Date timestamp) {
        super(StringConcat.concat("FetchSingleScreen[", screenKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.screenKey = screenKey;
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> r = new HashMap<>();
        // Sent as the "timestamp" query parameter, in the server time format.
        r.put("timestamp", BelsatroUtil.time().timeServerFormat(this.timestamp));
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_screen, screenKey),r)).get();
    }

    @Override
    public void handleSuccessResult(int code, JsonReader jsonObjectSource) {
        // Without a reader, no transaction is opened.
        if(jsonObjectSource == null) {
            return;
        }

        BelsatroRealmHelper.transaction(r -> {
            BelsatroScreenData screenData = BelsatroScreenData.readScreenData(r, jsonObjectSource);
            // A null parse result is skipped, so nothing is written for it.
            if(screenData != null) {
                r.copyToRealmOrUpdate(screenData);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response errorSource) {
        // do nothing
    }
}

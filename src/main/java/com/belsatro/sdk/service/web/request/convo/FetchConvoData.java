/*
 * Fetches one convo by key with a plain GET and upserts the parsed ConvoData into Realm in a
 * synchronous transaction. Nothing is deleted, and the error handler does nothing, so a failed
 * fetch leaves stored data untouched.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchConvoData extends BaseBelsatroRequest<JsonReader, Response> {
    private final String convoKey;

    public FetchConvoData(String convoKey) {
        super("FetchConvoData", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.convoKey = convoKey;
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) { }

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        // The params map stays empty, so no query parameters are added here and the key-formatted
        // path alone identifies the convo.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo, convoKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        // Parsing happens before the transaction opens, unlike the contest and convention
        // handlers, so the transaction holds only the write.
        final ConvoData convoData = BelsatroRealm.getGsonParser().fromJson(jsonObjectSource, ConvoData.class);

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(convoData);
        }).runTransactionSync();
    }
}

/*
 * Loads the messages of one convo channel for the current user and upserts them into Realm.
 * setupRequest adds the user key as the u parameter to an authenticated GET. handleSuccessResult
 * streams through the top-level object and collects every non-null element of the bot_message
 * array, then writes the whole list in one synchronous transaction. Stored messages absent from
 * the response stay in place, since nothing is deleted.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class FetchConvoMessages extends BaseBelsatroRequest<JsonReader, Response> {
    private final String channelKey;

    public FetchConvoMessages(String channelKey) {
        super("FetchConvoMessages", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.channelKey = channelKey;
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) {}

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo_channel_messages, channelKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        final Gson gson = BelsatroRealm.getGsonParser();
        final List<ConvoMessageData> messages = new ArrayList<>();

        try {
            jsonObjectSource.beginObject();
            while (jsonObjectSource.hasNext()) {
                String name = jsonObjectSource.nextName();
                switch (name) {
                    case "bot_message":
                        jsonObjectSource.beginArray();
                        while (jsonObjectSource.hasNext()) {
                            // Each element is parsed directly from the open array, leaving the
                            // reader at the next element or the closing bracket that endArray
                            // expects.
                            final ConvoMessageData fromJson = gson.fromJson(jsonObjectSource, ConvoMessageData.class);
                            if (fromJson != null) {
                                messages.add(fromJson);
                            }
                        }
                        jsonObjectSource.endArray();
                        break;
                    default:
                        // Any other key's value is skipped whole. A response with no bot_message
                        // key yields an empty list, and the transaction writes nothing.
                        jsonObjectSource.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // A read error is rethrown unchecked before the transaction starts, so no partial list
            // is stored.
            throw new RuntimeException(e);
        }

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(messages);
        }).runTransactionSync();
    }
}

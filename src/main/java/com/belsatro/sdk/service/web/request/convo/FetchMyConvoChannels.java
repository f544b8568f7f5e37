/*
 * Lists the current user's channels in one convo and upserts them into Realm. The request is an
 * authenticated GET with the user key as u. The success handler reads the convo_channels array
 * element by element and stamps each channel with the convo key it was fetched for. It then writes
 * all of them in one synchronous transaction. Channels missing from the response stay stored,
 * because this request deletes nothing; removal by key happens in DeleteConvoChannel.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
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

public class FetchMyConvoChannels extends BaseBelsatroRequest<JsonReader, Response> {
    private final String convoKey;

    public FetchMyConvoChannels(String convoKey) {
        // The tag includes the convo key, so fetches for different convos get distinct tags.
        super(StringConcat.concat("FetchConvoChannel[", convoKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) { }

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_convo_channels, convoKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        // A null reader means nothing is parsed and nothing written.
        if (jsonObjectSource == null) return;

        final Gson gson = BelsatroRealm.getGsonParser();
        final List<ConvoChannelData> convoChannelData = new ArrayList<>();

        try {
            jsonObjectSource.beginObject();
            while (jsonObjectSource.hasNext()) {
                String name = jsonObjectSource.nextName();
                switch (name) {
                    case "convo_channels":
                        jsonObjectSource.beginArray();
                        while (jsonObjectSource.hasNext()) {
                            final ConvoChannelData fromJson = gson.fromJson(jsonObjectSource, ConvoChannelData.class);
                            if (fromJson != null) {
                                // Setting the key locally links every stored channel to the convo
                                // it was requested for, whatever the payload held.
                                fromJson.setConvoKey(convoKey);
                                convoChannelData.add(fromJson);
                            }
                        }
                        jsonObjectSource.endArray();
                        break;
                    default:
                        // Other keys are skipped, so a response without convo_channels ends in an
                        // upsert of an empty list.
                        jsonObjectSource.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // An IOException aborts before the transaction, so no channels from a half-read
            // response are stored.
            throw new RuntimeException(e);
        }

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(convoChannelData);
        }).runTransactionSync();
    }
}

/*
 * Deletes one convo channel on the server with an authenticated DELETE that carries the current
 * user's key as the u parameter, then removes the matching local channel by key. The local delete
 * runs only on the success path. If no channel with that key is stored it does nothing, so a
 * repeated call has no further local effect.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteConvoChannel extends BaseBelsatroRequest<JsonReader, Response> {
    private String channelKey;

    public DeleteConvoChannel(String channelKey) {
        super("FetchConvoData", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.channelKey = channelKey;
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) {}

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        // The path is formatted with channelKey, and the user key travels as a query parameter
        // rather than in a body.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_convo_channel, channelKey), params));
        builder.delete();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        // The response body is never read; success alone triggers the local removal.
        BelsatroRealmHelper.transaction(realm -> {
            ConvoChannelData remove = realm.where(ConvoChannelData.class)
                .equalTo("key", channelKey).findFirst();

            if (remove != null) {
                remove.deleteFromRealm();
            }

        }).runTransactionSync();
    }
}

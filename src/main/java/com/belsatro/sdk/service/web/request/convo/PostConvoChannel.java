/*
 * Creates a new channel in a convo. setupRequest posts a JSON body holding the title with
 * is_ai_enabled set to true, and the success handler stores the channel the server returns and
 * records its key. getChannelKey therefore returns null until handleSuccessResult has run, so
 * callers should read it only after a successful response.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostConvoChannel extends BaseBelsatroRequest<JsonReader, Response> {
    private String convoKey;
    /**
     * Filled from the server's response on success; it stays null before that and after an error.
     */
    private String channelKey = null;
    private String title;

    public PostConvoChannel(String convoKey, String title) {
        super("PostConvoChannel", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        this.title = title;
        setAuthEnabled(true);
    }

    public String getChannelKey() {
        return channelKey;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        final String api = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_channel, convoKey), params);
        final JSONObject json = new JSONObject();

        QLog.d("PostConvoChannel", convoKey);

        try {
            // A JSONException while building the body is rethrown unchecked, so setupRequest does
            // not finish building the request.
            json.put("is_ai_enabled", true);
            json.put("title", title);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        QLog.d("PostConvoChannel", json.toString());

        builder.removeHeader("Accept-Encoding");
        builder.url(api).post(RequestBody.create(json.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) {
        try {
            // The error body is read only to log it, and reading consumes it, so it cannot be read
            // again afterwards.
            QLog.d("PostConvoChannels", response.body().string());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        final Gson gson = BelsatroRealm.getGsonParser();
        final ConvoChannelData fromJson = gson.fromJson(jsonObjectSource, ConvoChannelData.class);

        QLog.d("PostConvoChannel", fromJson.getTitle());

        BelsatroRealmHelper.transaction(realm -> {
            // The upsert runs before channelKey is set, so once getChannelKey returns a key the
            // channel is already stored locally.
            realm.copyToRealmOrUpdate(fromJson);
        }).runTransactionSync();

        channelKey = fromJson.getKey();
    }
}

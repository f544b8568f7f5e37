/*
 * Sends a chat message to a convo's endpoint as JSON and stores what the server returns.
 * setupRequest builds an authenticated POST whose URL carries the convo key and the user's key,
 * and whose body holds the text and the convo key again. On success, handleSuccessResult streams
 * the response object, turns its user and bot message entries into ConvoMessageData tagged with
 * the convo key, and saves them in one synchronous Realm transaction. On error, the response body
 * is only logged.
 */
package com.belsatro.sdk.service.web.request.convo;

import com.google.gson.stream.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostConvoMessage extends BaseBelsatroRequest<JsonReader, Response> {

    private String message;
    private String convoKey;

    /**
     * message is required. convoKey is used both in the URL path and as the body's key field.
     */
    public PostConvoMessage(@NonNull String message, String convoKey) {
        super("PostConvoMessage", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.message = message;
        this.convoKey = convoKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        // The u parameter carries the current user's key, read when the request is set up rather
        // than at construction.
        HashMap<String,String>query = new HashMap<>();
        query.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_message, convoKey), query);

        JSONObject payload = new JSONObject();
        try {
            payload.put("message", message);
            payload.put("key", convoKey);
        } catch(JSONException e) {
            // JSONObject.put throws only for a null name or a non-finite number, so with literal
            // names and string values this branch is not reached in practice.
            throw new RuntimeException(e);
        }
        // Removing an Accept-Encoding header set earlier on the builder lets OkHttp add its own
        // gzip header and decompress the body transparently. With a caller-set header, the body
        // would reach the JSON reader still compressed.
        request.removeHeader("Accept-Encoding");
        request.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
        // A missing response or body leaves nothing to log.
        if (errorResult == null || errorResult.body() == null) {
            return;
        }
        try {
            // string() reads the whole body into memory and consumes it, so it can be read only
            // once.
            QLog.d("TAG", errorResult.body().string());
        } catch (IOException e) {
            QLog.d("TAG", String.valueOf(e));
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, @NonNull JsonReader successResult) {
        final Gson gson = BelsatroRealm.getGsonParser();
        final List<ConvoMessageData> messages = new ArrayList<>();

        try {
            // Expects a top-level JSON object whose names select the message kind.
            successResult.beginObject();
            while (successResult.hasNext()) {
                // Each name is read before its value. For example,
                // {"user_message":{...},"bot_message":{...},"status":"ok"} yields two messages and
                // skips status.
                final String convoType = successResult.nextName();
                // Both user and bot messages are stored under this convo
                switch (convoType) {
                    case "user_message":
                        final ConvoMessageData cmUser = gson.fromJson(successResult, ConvoMessageData.class);
                        // Gson returns null for a JSON null value, and such an entry is not
                        // stored.
                        if (cmUser != null) {
                            QLog.d("Message", cmUser.getMessage());
                            // The channel key comes from this request, not from the response, so
                            // each stored message is tied to the convo it was posted to.
                            cmUser.setChannelKey(convoKey);
                            messages.add(cmUser);
                        }
                        break;
                    case "bot_message":
                        final ConvoMessageData cmBot = gson.fromJson(successResult, ConvoMessageData.class);
                        if (cmBot != null) {
                            QLog.d("Message", cmBot.getMessage());
                            cmBot.setChannelKey(convoKey);
                            messages.add(cmBot);
                        }
                        break;
                    default:
                        // Values under unknown names must be skipped, or the next nextName call
                        // would meet a value token and fail.
                        successResult.skipValue();
                        break;
                }
            }
        } catch (IOException e) {
            // A read failure becomes an unchecked exception before the transaction runs, so
            // nothing from a half-read response is saved.
            throw new RuntimeException(e);
        }

        // Runs even when the list is empty. copyToRealmOrUpdate replaces rows whose primary key
        // matches, so a repeated response updates messages instead of duplicating them.
        BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(messages)).runTransactionSync();
    }
}

/*
 * Posts an article JSON object for a SUP key to an API URL that carries the current user's key as
 * the "u" query parameter. The constructor stores everything the body needs. setupRequest, called
 * by the base request, assembles the payload and URL from those fields and the user settings. When
 * push is set, the payload also gets a topic_push.message object with the push text and image.
 * Both handlers ignore the response.
 */
package com.belsatro.sdk.service.web.request.sup;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings("ALL")
public class PostSUP extends BaseBelsatroRequest<JsonReader, Response> {

    private final JsonObject articleJson;
    private final String supKey;
    private final boolean push;
    private final String pushDescription;
    private final String pushImage;

    /**
     * articleJson goes into the payload as given under "article"; pushDescription and pushImage
     * are sent only when push is true.
     */
    public PostSUP(String supKey, JsonObject articleJson, boolean push, String pushDescription, String pushImage) {
        super("PostSUP",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler());

        this.supKey = supKey;
        this.articleJson = articleJson;
        this.push = push;
        this.pushDescription = pushDescription;
        this.pushImage = pushImage;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    private void setParams(Request.Builder request) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        String api = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_sup, supKey), params);
        request.addHeader("Content-Type", "application/json");
        JsonObject payload = new JsonObject();
        payload.add("article", articleJson);

        // Example: with push true, description "Hi" and image "a.png" the body is
        // {"article":{...},"topic_push":{"message":{"is_push":true,"body":"Hi","image":"a.png"}}}.
        // With push false, only the "article" key is present.
        if(push) {
            JsonObject topicJson = new JsonObject();
            JsonObject messageJson = new JsonObject();

            messageJson.addProperty("is_push", push);
            messageJson.addProperty("body", pushDescription);
            messageJson.addProperty("image", pushImage);

            topicJson.add("message", messageJson);

            payload.add("topic_push", topicJson);
        }

        d("Payload:\n%s", payload.toString());
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        request.url(api)
                .post(body);
    }

    @Override public void setupRequest(Request.Builder request) {
        setParams(request);
    }

    @Override public void handleSuccessResult(int code, JsonReader result) {
    }

    @Override public void handleErrorResult(int code, Response result) {
    }

}

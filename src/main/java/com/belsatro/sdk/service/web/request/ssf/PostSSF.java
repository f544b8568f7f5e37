/*
 * Sends an authenticated POST to the URL returned by the settings config's getSSF(). The JSON body
 * carries the SDK app key and the fixed event name "app_open". The base request calls setupRequest
 * to fill the OkHttp builder. Both result handlers are empty, so neither a success nor an error
 * changes any state.
 */
package com.belsatro.sdk.service.web.request.ssf;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings("ALL")
public class PostSSF extends BaseBelsatroRequest<JsonReader, Response> {

    public PostSSF() {
        super("PostSSF",
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    /**
     * Reads the URL from config each time the request is set up, so it follows the current
     * settings, then posts the Gson payload as JSON.
     */
    private void setParams(Request.Builder request) {
        String api = BelsatroSettings.config().getSSF();
        JsonObject payload = new JsonObject();
        payload.addProperty("app_key", BelsatroSDK.getAppKey());
        payload.addProperty("event_name", "app_open");

        d("SSF Payload:\n%s", payload.toString());
        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        request.url(api).post(body);
    }

    @Override public void setupRequest(Request.Builder request) {
        setParams(request);
    }

    @Override public void handleSuccessResult(int code, JsonReader result) {
    }

    @Override public void handleErrorResult(int code, Response result) {
    }

}

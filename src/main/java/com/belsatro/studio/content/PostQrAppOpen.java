/*
 * Sends an authenticated POST with an empty body to report that an app was opened. The API URL is
 * built from the post_qr_app_open string resource formatted with the app key. Both success and
 * error responses are ignored, so callers fire the request and move on.
 */
package com.belsatro.studio.content;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class PostQrAppOpen extends BaseBelsatroRequest<JsonReader, Response> {

    private final String appKey;

    public PostQrAppOpen(String appKey) {
        super("PostQrAppOpen", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.appKey = appKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String apiURL = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.post_qr_app_open, appKey));
        // OkHttp's post() needs a body object, so a zero-length byte array is sent.
        RequestBody body = RequestBody.create(new byte[0]);
        builder.url(apiURL).post(body);
    }

    /**
     * The response body is not read; the launch screen does not depend on this request's outcome.
     */
    @Override
    public void handleSuccessResult(int code, JsonReader data) {

    }

    @Override
    public void handleErrorResult(int code, Response data) {

    }
}

/*
 * Swaps the stored refresh token for a new access and refresh token pair. setupRequest builds the
 * URL with the user key as the "u" query parameter. It adds the refresh-token header only when a
 * token is stored, and POSTs an empty body. On success both tokens are read from the JSON object
 * and saved. A 401 error logs the user out. The constructor turns on skip-if-ongoing and
 * device-token use.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RefreshTokenRequest extends BaseBelsatroRequest<JsonReader, Response> {

    public RefreshTokenRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setShouldSkipIfAlreadyOngoing(true);
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> map = new HashMap<>();
        map.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_refresh_token), map);

        // Header for refresh token
        String refreshToken = BelsatroSettings.user().getRefreshToken();
        if(!CTextUtils.isEmpty(refreshToken)) {
            builder.header("Belsatro-Refresh-Token", refreshToken);
        }

        // Empty request body
        RequestBody requestBody = RequestBody.create(new byte[0]);
        builder.url(url).post(requestBody);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if (result == null) {
            return;
        }

        JsonObject jsonResponse = BelsatroUtil.api().readJsonObject(result);

        if(jsonResponse != null) {
            String accessToken = jsonResponse.get("access_token").getAsString();
            // The refresh token is replaced only when a non-empty access token came back, so the
            // two are saved as a pair.
            if(!CTextUtils.isEmpty(accessToken)) {
                BelsatroSettings.user().setAccessToken(accessToken);
                BelsatroSettings.user().setRefreshToken(jsonResponse.get("refresh_token").getAsString());
            }
        }
    }

    @Override
    public void handleErrorResult(int statusCode, Response result) {
        // Only 401 ends the session; other error codes keep the current tokens for a later retry.
        if(statusCode == OkWeb.UNAUTHORIZED) {
            BelsatroSettings.user().logout();
        }
    }

    /**
     * Left as a no-op; the useful work happens in handleSuccessResult.
     */
    @Override
    public void onSuccess(int statusCode, Response response) {
        // Ignore
    }
}

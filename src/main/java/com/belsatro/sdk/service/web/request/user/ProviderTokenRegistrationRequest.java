/*
 * Registers a token for an alternative provider by POSTing a JSON body with the token, plus the
 * user id when one is given, to an endpoint whose path is formatted from the provider id. The base
 * request gets JSON-reader handlers for both outcomes. A success body is passed to the user
 * settings' auth-response handler. An error body is parsed into a ProviderError, stored in a
 * field, and passed to handleRegisterErrors on the UI thread. The constructor turns on the base
 * class's skip-if-already-ongoing flag.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderTokenRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String altProviderId;
    private final String token;
    private final String userId;

    /**
     * Stays null until an error response arrives; handleErrorResult sets it before
     * handleRegisterErrors is posted.
     */
    private ProviderError error;

    public ProviderTokenRegistrationRequest(String altProviderId, String token, String userId) {
        super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.altProviderId = altProviderId;
        this.token = token;
        this.userId = userId;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // The provider id fills the placeholder in the string resource, so each provider gets its
        // own path.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_token_alt_provider, altProviderId));
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("token", token);
            // A null or empty userId leaves out the "id" key, so the body holds only the token.
            if(!TextUtils.isEmpty(userId)) {
                postJson.put("id", userId);
            }
        } catch (JSONException e) {
            // The request is still sent after this warning, with whatever keys were already put.
            w(e, "Error making post JSON");
        }
        RequestBody requestBody = RequestBody.create(postJson.toString(), OkCommand.MEDIA_TYPE_JSON);

        builder.url(url).post(requestBody);
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        // With no body to read, the stored auth state is left unchanged.
        if (result == null) {
            return;
        }

        BelsatroSettings.user().handleAuthApiResponseSync(result);
    }

    @Override
    public void handleErrorResult(int statusCode, JsonReader result) {
        error = ProviderError.readError(result);
        BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(statusCode, error));
    }

    /**
     * Empty hook for subclasses to override; it always runs on the UI thread.
     */
    public void handleRegisterErrors(int statusCode, ProviderError error) {
        // To be implemented in the project if necessary
    }
}

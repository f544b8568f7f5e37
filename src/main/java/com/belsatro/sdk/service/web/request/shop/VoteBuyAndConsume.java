/*
 * Sends the purchase token, participant key and app key as JSON to the buy-and-consume endpoint
 * for the current user. On any success it reports the vote change to BelsatroVoteService using the
 * values given at construction, without reading the response body. Error responses are logged with
 * their text.
 */
package com.belsatro.sdk.service.web.request.shop;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contest vote buy request. After buying a vote package that also updates the correct participant.
 */
public class VoteBuyAndConsume extends BaseBelsatroRequest<JsonReader, Response> {

    private final String shopKey;
    private final String packageKey;
    private final String contestKey;
    private final String participantKey;
    private final int voteCount;
    private final String purchaseToken;
    private final String appKey;

    public VoteBuyAndConsume(String shopKey, String packageKey, String contestKey, String participantKey, int voteCount, String purchaseToken, String appKey) {
        // The name includes the participant key as well as the shop and package keys.
        super("VoteBuyAndConsume[shop:" + shopKey + " package:" + packageKey + " participant:" + participantKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.shopKey = shopKey;
        this.packageKey = packageKey;
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.voteCount = voteCount;
        this.purchaseToken = purchaseToken;
        this.appKey = appKey;
        // Only auth is enabled; skip-if-ongoing is not set.
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("u", BelsatroSettings.user().getMyUserKey());
        // This is the same template and format argument as BuySingleItem. The request body differs
        // only by the added participant_key.
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_buy_and_consume, packageKey), pathParams);
        requestBuilder.addHeader("Content-Type", "application/json");
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("purchase_token", purchaseToken);
            // contestKey and voteCount are not sent to the server; they are used only in
            // handleSuccessResult.
            jsonPayload.put("participant_key", participantKey);
            jsonPayload.put("app_key", appKey);
            d("Payload:\n%s", jsonPayload.toString(2));
        } catch (JSONException e) {
            // The exception is logged and the body is posted with the fields already set.
            w(e, "Error making post JSON");
        }
        RequestBody requestBody = RequestBody.create(jsonPayload.toString(), OkCommand.MEDIA_TYPE_JSON);
        requestBuilder.url(url)
                .post(requestBody);
    }

    @Override
    public void handleSuccessResult(final int responseCode, JsonReader data) {
        // Runs for every success, whatever the responseCode and even with a null body. It passes
        // the constructor's contestKey, participantKey and voteCount unchanged.
        BelsatroVoteService.getInstance().deviceStarVoteChange(contestKey, participantKey, voteCount);
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {
        // A warning is logged only when a Response object is present.
        if (data != null) {
            w("errorResult: %s", BelsatroUtil.api().getResponseString(data));
        }
    }
}

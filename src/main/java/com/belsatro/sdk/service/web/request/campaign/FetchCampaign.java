/*
 * Sends an authenticated GET for one campaign by key, with the current user's key as the u
 * parameter. A success body is parsed with the Realm Gson parser into the campaign field. An error
 * body is only logged. Subclasses change the request through setupRequest and reuse params() and
 * this parsing.
 */
package com.belsatro.sdk.service.web.request.campaign;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a campaign, with the current user's code in my_code once they have claimed one. After a
 * success result, getCampaign() returns it.
 */
public class FetchCampaign extends BaseBelsatroRequest<JsonReader, Response> {
    /**
     * Protected so that subclasses can build their own path for the same campaign.
     */
    protected final String campaignKey;
    private BelsatroCampaignData campaign = null;

    public FetchCampaign(String campaignKey) {
        // The request id carries the campaign key. Success bodies arrive as a JsonReader and error
        // ones as the raw Response.
        super("FetchCampaign[" + campaignKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.campaignKey = campaignKey;
        setAuthEnabled(true);
    }

    public BelsatroCampaignData getCampaign() {
        return campaign;
    }

    protected HashMap<String, String> params() {
        final HashMap<String, String> params = new HashMap<>();
        // Read when the request is built, so it is the key of the user signed in at that moment.
        params.put("u", BelsatroSettings.user().getMyUserKey());
        return params;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_campaign, campaignKey), params())).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        // A null body leaves campaign as it was, which is null unless an earlier result set it.
        if (data != null) {
            campaign = BelsatroRealm.getGsonParser().fromJson(data, BelsatroCampaignData.class);
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response data) {
        if (data != null) {
            // Reading the body here consumes it.
            w("errorResult: %s", BelsatroUtil.api().getResponseString(data));
        }
    }
}

/*
 * Sends the same request as FetchCampaign but as a POST to the claim path, so the inherited
 * parsing and getCampaign() serve the claim's answer.
 */
package com.belsatro.sdk.service.web.request.campaign;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Claims a code of the campaign for the current user; the answer is the campaign with the code in
 * my_code. The server refuses a claim while the campaign isn't running or when no codes are left.
 */
public class ClaimCampaignCode extends FetchCampaign {

    public ClaimCampaignCode(String campaignKey) {
        super(campaignKey);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // OkHttp's post needs a body, so an empty JSON object is sent. The u parameter comes from
        // the shared params().
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_campaign_claim, campaignKey), params()))
                .post(RequestBody.create("{}", OkCommand.MEDIA_TYPE_JSON));
    }
}

package com.belsatro.sdk.service.campaign;

import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.web.request.campaign.ClaimCampaignCode;
import com.belsatro.sdk.service.web.request.campaign.FetchCampaign;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * The program's campaign module: campaigns and their codes from the content server. The listener
 * is called on the UI thread, with null when the campaign can't be had.
 */
public class BelsatroCampaignManager implements BelsatroCampaignModule {

    @Override
    public void getCampaign(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener) {
        FetchCampaign request = new FetchCampaign(campaignKey);
        request.setOnAfterRequestListener(success -> listener.onResult(success ? request.getCampaign() : null));
        request.runRequest();
    }

    /**
     * A claim the server refuses (the campaign not running, no codes left) hands on the campaign as
     * it stands, without a code of mine, which the campaign screen tells as its error.
     */
    @Override
    public void claimCode(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener) {
        ClaimCampaignCode request = new ClaimCampaignCode(campaignKey);
        request.setOnAfterRequestListener(success -> {
            if (success) listener.onResult(request.getCampaign());
            else getCampaign(campaignKey, listener);
        });
        request.runRequest();
    }
}

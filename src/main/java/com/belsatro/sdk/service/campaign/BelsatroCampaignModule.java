package com.belsatro.sdk.service.campaign;

import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.util.BelsatroResultListener;

public interface BelsatroCampaignModule {
    void getCampaign(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener);

    void claimCode(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener);
}

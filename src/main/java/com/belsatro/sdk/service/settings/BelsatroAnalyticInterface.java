/*
 * Analytics hooks: consent is read and refreshed, events are sent, the user id and properties are
 * set, and collection is switched on or off.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

public interface BelsatroAnalyticInterface {
    boolean isAnalyticConsent();

    void updateAnalyticConsent();

    void onAnalyticEvent(BelsatroAnalytic event);

    void setUserID(String userId);

    void setUserProperty(String key, String value);

    void setAnalyticsCollectionEnabled(boolean enabled);
}

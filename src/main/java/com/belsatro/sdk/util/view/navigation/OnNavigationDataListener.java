/*
 * Two callbacks keyed by container: a navigation click carrying possibly null data, and a hide
 * request for that container.
 */
package com.belsatro.sdk.util.view.navigation;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

/**
 * Receives navigation item clicks; containerKey names the target frame.
 */
public interface OnNavigationDataListener {
    void onNavigationClick(String containerKey, @Nullable BelsatroNavigationData navigationData);

    void onHideNavigation(String containerKey);
}

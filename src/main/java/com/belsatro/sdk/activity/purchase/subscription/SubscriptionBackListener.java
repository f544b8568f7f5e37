/*
 * Handles back navigation on the subscription screen. A back press asks the fragment to pop its
 * menu fragment and returns whether that happened. The up button delegates to BackPressHandler
 * with this listener.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.OnBackListener;

public final class SubscriptionBackListener implements OnBackListener {

    public final BelsatroSubscriptionFragment fragment;

    public SubscriptionBackListener(BelsatroSubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    @Override
    public final boolean onBackPressed() {
        return fragment.popMenuFragment();
    }
}

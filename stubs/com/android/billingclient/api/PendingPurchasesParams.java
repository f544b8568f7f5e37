// Stand-in for com.android.billingclient.api.PendingPurchasesParams (Google Play Billing Library 7), which no registry here
// serves; part of the unpaid billing stand-in (see BillingClient).
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * Never checks enableOneTimeProducts, which the library's build() requires.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}

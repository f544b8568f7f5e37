// Stand-in for com.android.billingclient.api.QueryPurchasesParams (Google Play Billing Library 7), which no registry here
// serves; part of the unpaid billing stand-in (see BillingClient).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String productType;

    public String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * A missing product type passes in this stub, unlike Play's build(), which throws for it.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }
}

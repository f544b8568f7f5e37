// Stand-in for com.android.billingclient.api.QueryProductDetailsParams (Google Play Billing Library 7), which no registry here
// serves; part of the unpaid billing stand-in (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private List<Product> productList = new ArrayList<>();

    public List<Product> getProductList() {
        return productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = new ArrayList<>(productList);
            return this;
        }

        /**
         * An empty product list is accepted in this stub, unlike Play's builder, which throws
         * IllegalArgumentException for an empty list or for mixed product types.
         */
        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static final class Product {
        private String productId;
        private String productType;

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        @Override
        public String toString() {
            return productId + "(" + productType + ")";
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * Nothing checks here that the id and the type were set; Play's Product builder throws
             * when either is missing.
             */
            public Product build() {
                return product;
            }
        }
    }
}

// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Google Play Billing Library 7), which no registry here
// serves; part of the unpaid billing stand-in (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

/*
 * Outcome of a purchase: success with its data, or an error with the data, a code and a message.
 */
package com.belsatro.sdk.service.purchase;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;

public interface ShopPurchaseListener {
    void onPurchaseSuccess(BelsatroPurchaseData purchaseData);

    void onPurchaseError(BelsatroPurchaseData purchaseData, int error, String message);
}

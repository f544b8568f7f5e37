/*
 * Reports whether the shop connection is up, together with the billing response code.
 */
package com.belsatro.sdk.service.purchase;

public interface ShopManagerStatusListener {
    void onShopManagerStatusUpdate(boolean connected, int responseCode);
}

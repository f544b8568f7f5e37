/*
 * Receives the shop packages as one list once a listing has been loaded.
 */
package com.belsatro.sdk.service.purchase;

import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

import java.util.List;

public interface ShopPackageListingUpdateListener {
    void onShopPackageListingUpdate(List<BelsatroShopPackage> packages);
}

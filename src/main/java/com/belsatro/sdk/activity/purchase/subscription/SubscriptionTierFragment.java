/*
 * Lists the shop's subscription packages as tier rows. onLayoutCreated gives the adapter the shop
 * manager and attaches it to a vertical list. updateContent returns early until both the layout
 * and shopData exist. It then clears the adapter, copies shop data, purchase data and the listener
 * into it, adds each non-null package keyed by its package key, and refreshes the list.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;

public class SubscriptionTierFragment extends BaseShopFragment {

    public static final int DEFAULT_VALUE = 0;
    public final SubscriptionTierAdapter adapter = new SubscriptionTierAdapter();
    public BelsatroShopData shopData;
    public BelsatroPurchaseData purchaseData;
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_tier_subscription_layout;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.belsatro_tier_subscription_layout_recycler_view);
        // The adapter receives the shop manager only here, so if it is still null at this point,
        // no row binds any content.
        adapter.shopManager = shopManager;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        if (layout == null || shopData == null) {
            return;
        }
        // Clearing first means repeated updates rebuild the list instead of adding duplicate rows.
        adapter.clear();
        adapter.shopData = shopData;
        adapter.purchaseData = this.purchaseData;
        adapter.subscriptionListener = subscriptionListener;
        for (int i = 0; shopData != null && i < shopData.getPackages().size(); i++) {
            BelsatroShopPackage pkg = shopData.getPackages().get(i);
            if (pkg != null) {
                adapter.add(pkg.getKey(), pkg);
            }
        }
        // A full refresh rebinds every row, so current-plan marks and savings lines follow the
        // newest purchase data.
        adapter.notifyDataSetChanged();
    }
}

/*
 * Binds each shop package as a subscription tier row. The owning fragment sets shopData,
 * purchaseData, subscriptionListener and shopManager as public fields before adding packages.
 * bindTier labels the button with the package's title, price and duration. It shows a savings line
 * that compares the package's monthly price with the highest monthly price among all packages,
 * marks the user's current plan, and sends taps to buySelectedSubscription. Nothing is bound when
 * shopData or shopManager is null.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class SubscriptionTierAdapter extends AdvancedAbstractAdapter {

    public final void bindTier(BelsatroSubscriptionAdapter$SubscriptionTierVH holder, BelsatroShopPackage shopPackage) {
        if (shopData == null || shopManager == null) {
            return;
        }
        ShopSubscriptionData shopSubscriptionData = shopManager.getShopSubscriptionData(shopPackage);
        if (shopSubscriptionData != null) {
            String subscriptionDuration = shopSubscriptionData.getDurationString();
            String subscriptionPrice = shopSubscriptionData.getPriceString() + shopData.getCurrencySymbol();
            holder.getButton().setText(BelsatroSettings.getString(R.string.belsatro_subscription_package_title, shopPackage.getTitle(), subscriptionPrice, subscriptionDuration));
            int minPrice = SubscriptionTierFragment.DEFAULT_VALUE;
            float monthlyPrice = 0f;
            // Treats the subscription period as milliseconds and divides it by 30 days to get
            // months; Date.getTime returns the same millisecond count it was built from. For
            // example, a 90-day period gives 3 months, and 29,970,000 micros gives 29.97 / 3 =
            // 9.99 per month.
            float months = (float) shopSubscriptionData.getSubscriptionPeriod() / (float) new Date(TimeUnit.DAYS.toMillis(30)).getTime();
            float price = shopSubscriptionData.getPriceMicros() / months / 1000000;
            // Finds the highest monthly price across all packages as the baseline for savings.
            // Null packages and packages without subscription data are skipped.
            for (int i = 0; shopData != null && i < shopData.getPackages().size(); i++) {
                BelsatroShopPackage pkg = shopData.getPackages().get(i);
                if (pkg != null) {
                    ShopSubscriptionData subscriptionData = shopManager.getShopSubscriptionData(pkg);
                    if (subscriptionData != null) {
                        float priceInt = subscriptionData.getPriceMicros();
                        float monthsInt = (float) subscriptionData.getSubscriptionPeriod() / (float) new Date(TimeUnit.DAYS.toMillis(30)).getTime();
                        float priceMonthly = priceInt / monthsInt / 1000000;
                        if (priceMonthly > monthlyPrice) {
                            monthlyPrice = priceMonthly;
                        }
                    }
                }
            }
            // Savings are measured against that baseline. For example, 9.99 against a top monthly
            // price of 14.99 gives round((1 - 0.6664) * 100) = 33. The package with the highest
            // monthly price gets 0, so its savings line is hidden.
            int percentage = Math.round((1f - (price / monthlyPrice)) * 100f);
            if (percentage > 0) {
                String priceString = shopSubscriptionData.getPriceString();
                // Formats the monthly price with two decimals, for example "9.99".
                String price1Month = String.format("%.02f", price);
                // Swaps the full price inside the price string for the monthly amount. replaceAll
                // reads the float text as a regex, so its dot matches any character. The swap only
                // happens when the price string contains that text, for example "29.97" for
                // 29,970,000 micros.
                priceString = priceString.replaceAll(String.valueOf(shopSubscriptionData.getPriceMicros() / 1000000f), price1Month);
                holder.getBottomTextView().setText(BelsatroSettings.getString(R.string.belsatro_shop_subscription_bottom_text,
                    priceString,
                    BelsatroSettings.getString(R.string.belsatro_monthly),
                    BelsatroSettings.getString(R.string.belsatro_save),
                    percentage
                ));
                holder.getBottomTextView().setVisibility(View.VISIBLE);
            } else {
                holder.getBottomTextView().setVisibility(View.GONE);
            }
        }
        PurchaseSubscriptionData purchaseData = this.purchaseData != null ? this.purchaseData.getSubscriptionData() : null;
        // The current plan is the package whose key equals the purchased key while the
        // subscription has access. Its row is activated, and its bottom text becomes the gold
        // my-plan string, replacing any savings text.
        if (this.purchaseData != null && purchaseData != null && purchaseData.hasAccess() && shopPackage.getKey().equals(this.purchaseData.getPackageKey())) {
            holder.getButton().setActivated(true);
            holder.getBottomTextView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.belsatro_gold));
            holder.getBottomTextView().setText(BelsatroSettings.getString(R.string.belsatro_subscription_my_plan));
            holder.getBottomTextView().setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so every other row resets activation and bottom text color.
            holder.getButton().setActivated(false);
            holder.getBottomTextView().setTextColor(BelsatroSettings.getContext().getResources().getColor(R.color.subscription_bottom_text_color));
        }

        // The listener is read at tap time, so one set after binding still receives the tap.
        holder.getButton().setOnClickListener(v -> {
            if (subscriptionListener != null) {
                subscriptionListener.buySelectedSubscription(shopPackage);
            }
        });
        holder.applyOkButtonStyle(shopData);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // Expects every holder to come from onCreateHolder and every item to be a
        // BelsatroShopPackage, as SubscriptionTierFragment adds them.
        BelsatroSubscriptionAdapter$SubscriptionTierVH tierHolder = (BelsatroSubscriptionAdapter$SubscriptionTierVH) holder;
        bindTier(tierHolder, (BelsatroShopPackage) data);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_tier_subscription_item, parent, false);
        return new BelsatroSubscriptionAdapter$SubscriptionTierVH(itemView);
    }

    public BelsatroShopData shopData;
    public BelsatroPurchaseData purchaseData;
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;
    public BelsatroShopManagerInterface shopManager;
}

/*
 * Shows the user's current subscription with a renew button and a change-plan button, both styled
 * from shop data. The host sets shopData, purchaseData, subscriptionListener and fallbackAction as
 * public fields. onLayoutCreated wires the button clicks, and each onResume refreshes visibility,
 * labels and enabled state through updateContent. Renewing finds the shop package whose key
 * matches the purchased package key and passes it to the listener. Changing plan, or a missing
 * shop manager or data, runs fallbackAction instead.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.ShopSubscriptionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.text.SimpleDateFormat;

/**
 * Shows the current subscription and lets the user renew it or change the plan.
 */
public class ManageSubscriptionFragment extends BaseShopFragment {

    /**
     * Formats expiration and grace-end dates as two-digit day and month, then a four-digit year,
     * separated by dots.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public BelsatroSubscriptionFragment.SubscriptionListener subscriptionListener;
    public Button renewButton;
    public Button changePlanButton;
    public BelsatroShopData shopData;
    public BelsatroPurchaseData purchaseData;
    /**
     * Runs when change plan is tapped and when updateContent lacks the shop manager, shop data or
     * purchase data. If it is null, those cases do nothing.
     */
    public Runnable fallbackAction;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_manage_subscription_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        renewButton = view.findViewById(R.id.belsatro_manage_subscription_fragment_renew_button);
        changePlanButton = view.findViewById(R.id.belsatro_manage_subscription_fragment_change_the_plan_button);
        changePlanButton.setOnClickListener(this::onChangePlanClick);
        renewButton.setOnClickListener(this::onRenewClick);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Content is rebuilt on every resume, so the labels and visibility reflect the current
        // purchase data.
        updateContent();
    }

    /**
     * Does nothing without a listener or a base activity. Otherwise the button is disabled before
     * the package lookup, so further taps are ignored. It stays disabled even when purchaseData is
     * null or no package matches, until updateContent runs again.
     */
    public final void onRenewClick(View view) {
        BelsatroBaseActivity activity = getBaseActivity();
        if (subscriptionListener == null || activity == null) {
            return;
        }
        renewButton.setEnabled(false);
        if (purchaseData != null) {
            BelsatroShopPackage packageToBuy = null;
            if (shopData != null && shopData.getPackages() != null) {
                for (BelsatroShopPackage packageData : shopData.getPackages()) {
                    // Keys are compared with CTextUtils.isSame, and the first matching package
                    // wins.
                    if (CTextUtils.isSame(packageData.getKey(), purchaseData.getPackageKey())) {
                        packageToBuy = packageData;
                        break;
                    }
                }
            }
            if (packageToBuy != null) {
                subscriptionListener.buySelectedSubscription(packageToBuy);
            }
        }
    }

    /**
     * When the shop style has a background color, this also paints the fragment layout with it.
     * Because updateContent calls this for both buttons, the background is set twice with the same
     * value. The button gets the default subscription color unless the ok-button style gives a
     * primary color. Its text color falls back to the contrast of that primary color.
     */
    public final void applyButtonStyle(BelsatroShopData shopData, Button button) {
        if (shopData == null) {
            QLog.w("C-ManagedSubscriptionFragment", "Unable to setup ok button styles, shop data is null");
            return;
        }

        BelsatroSimpleButtonData okButton = shopData.getOkButton();
        BelsatroStyle style = shopData.getStyle();

        if (style != null) {
            String bgColorHex = style.getBgColor();
            if (!CTextUtils.isEmpty(bgColorHex)) {
                int bgColor = BelsatroUtil.color().hexToColor(bgColorHex);
                if (layout != null) {
                    layout.setBackgroundColor(bgColor);
                }
            }
        }

        Integer textColor = null;
        int primaryColor = BelsatroSettings.getColor(R.color.subscription_button_color);

        if (okButton != null) {
            BelsatroStyle okBtnStyle = okButton.getStyle();
            if (okBtnStyle != null) {
                String okPrimaryColorHex = okBtnStyle.getPrimaryColor();
                String okTextColorHex = okBtnStyle.getTextColor();
                if (!CTextUtils.isEmpty(okTextColorHex)) {
                    textColor = ContestColors.parseColor(okTextColorHex);
                }
                if (!CTextUtils.isEmpty(okPrimaryColorHex)) {
                    primaryColor = BelsatroUtil.color().hexToColor(okPrimaryColorHex);
                }
            }
        }

        if (textColor == null) {
            textColor = BelsatroUtil.color().getContrastColor(primaryColor);
        }

        int contrastColor = BelsatroUtil.color().getContrastColor(primaryColor);
        BelsatroUtil.view(button).setupRippleBackground(primaryColor, contrastColor, Color.WHITE, 0, BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large));
        button.setTextColor(textColor);
    }

    public final void onChangePlanClick(View v) {
        if (fallbackAction != null) {
            fallbackAction.run();
        }
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        // Without the shop manager, shop data or purchase data there is nothing to show, so
        // control passes to fallbackAction.
        if (shopManager == null || shopData == null || purchaseData == null) {
            if (fallbackAction != null) {
                fallbackAction.run();
            }
            return;
        }
        PurchaseSubscriptionData subscription = purchaseData.getSubscriptionData();

        // The subscription counts as active only when it exists and hasAccess returns true. Both
        // buttons are hidden otherwise.
        boolean isActive = subscription != null && subscription.hasAccess();
        // Change plan needs an active subscription and more than one package to switch between.
        // With a single package it stays hidden even while the subscription is active.
        if (shopData.getPackages().size() > 1) {
            changePlanButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
        } else {
            changePlanButton.setVisibility(View.GONE);
        }
        renewButton.setVisibility(isActive ? View.VISIBLE : View.GONE);

        // Package that matches the purchased one
        BelsatroShopPackage shopPackage = null;
        // Finds the shop package matching the purchased key to get its price from the shop
        // manager. priceString stays null when there is no match or no subscription data.
        if (shopData != null && purchaseData != null && shopData.getPackages() != null) {
            for (BelsatroShopPackage packageData : shopData.getPackages()) {
                if (CTextUtils.isSame(packageData.getKey(), purchaseData.getPackageKey())) {
                    shopPackage = packageData;
                    break;
                }
            }
        }
        ShopSubscriptionData shopSubscriptionData = null;
        String priceString = null;
        if (shopPackage != null) {
            shopSubscriptionData = shopManager.getShopSubscriptionData(shopPackage);
        }
        if (shopSubscriptionData != null) {
            priceString = shopSubscriptionData.getPriceString();
        }
        // Renew is enabled only for a subscription that has an expiration and does not auto-renew.
        // Without an expiration the button keeps its previous text and stays disabled.
        renewButton.setEnabled(false);
        if (subscription != null && subscription.getExpiration() != null) {
            if (subscription.isAutoRenew()) {
                // While auto-renewing, the label shows the grace end with a renew prompt during
                // the grace period. Otherwise it shows the next renewal date and the price, with
                // the button left disabled.
                if (subscription.inGracePeriod()) {
                    renewButton.setText(BelsatroSettings.getString(R.string.belsatro_expires_on) + dateFormat.format(subscription.getGraceEnd()) + "\n"
                            + BelsatroSettings.getString(R.string.belsatro_renew) + priceString);
                } else {
                    renewButton.setText(BelsatroSettings.getString(R.string.belsatro_renews_on) + dateFormat.format(subscription.getExpiration()) + "\n" + priceString);
                }
            } else {
                // A subscription that will not auto-renew can be renewed by hand, so the label
                // shows its expiration date, a renew prompt and the price.
                renewButton.setEnabled(true);
                renewButton.setText(BelsatroSettings.getString(R.string.belsatro_expires_on) + dateFormat.format(subscription.getExpiration()) + "\n"
                        + BelsatroSettings.getString(R.string.belsatro_renew) + priceString);
            }
        }
        // Styling is reapplied on each update, after visibility and text are set.
        applyButtonStyle(shopData, renewButton);
        applyButtonStyle(shopData, changePlanButton);
    }
}

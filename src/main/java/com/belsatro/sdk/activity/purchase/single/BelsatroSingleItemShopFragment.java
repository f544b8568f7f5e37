/*
 * Shows a shop that sells one package, loaded by the key in the fragment arguments.
 * onLayoutCreated binds the views and takes the shop manager from settings; updateContent and
 * pull-to-refresh call loadShop. loadShop feeds onShopDataLoaded, which styles the buy button,
 * checks for an earlier purchase and then asks the manager for the package listing.
 * packageListingListener matches that listing to the selected package and loads the shop's
 * purchases, which end in onPackagesLoaded or onShopError and then in onAnyLoadingFinished. The
 * shopData and shopPackage fields carry state between these callbacks, and a found or completed
 * purchase leads to navigateAfterPurchase, which replaces this fragment.
 */
package com.belsatro.sdk.activity.purchase.single;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroSimpleButtonData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.purchase.ShopPackageListingUpdateListener;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.List;

public class BelsatroSingleItemShopFragment extends BaseShopFragment {

    private static final String TAG = "c-SingleItemShopFragment";

    public SwipeRefreshLayout swipeRefresh;
    public BelsatroArticleView articleView;
    public TextView purchaseButton;
    public ProgressBar purchaseSpinner;

    /**
     * Set by onShopDataLoaded, possibly to null, and read by nearly every later step.
     */
    public BelsatroShopData shopData;
    /**
     * The package being sold: cleared when shop data arrives, set from findFirstPackage, then
     * swapped for the matching entry of the package listing.
     */
    public BelsatroShopPackage shopPackage;

    // Pull to refresh forces an immediate update
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShop(0L);

    /**
     * Always answers through the listener, but asynchronously when Realm is read. It yields null
     * with no shop data, for a consumable shop, with no stored purchases, or when the purchase's
     * package key matches no stored package. Only the first entry returned by getShopPurchases is
     * checked.
     */
    public final void findPurchasedPackage(BelsatroResultListener<BelsatroShopPackage> listener) {
        if (shopData == null) {
            listener.onResult(null);
            return;
        }

        if ("consumable".equals(shopData.getShopType())) {
            // Consumable shops are not checked for earlier purchases.
            listener.onResult(null);
            return;
        }

        //Look up the package of the first earlier purchase of this shop
        BelsatroRealmHelper.read(realm -> {
            List<BelsatroPurchaseData> shopPurchases = BelsatroPurchaseData.getShopPurchases(realm, shopData.getKey());
            if (shopPurchases == null || shopPurchases.isEmpty()) {
                return null;
            }
            BelsatroPurchaseData purchaseData = shopPurchases.get(0);
            if (purchaseData != null) {
                BelsatroShopPackage shopPackage = realm.where(BelsatroShopPackage.class)
                        .equalTo("key", purchaseData.getPackageKey())
                        .findFirst();
                if (shopPackage != null) {
                    //Copy before passing forward
                    return realm.copyFromRealm(shopPackage);
                }
                // Only reached when no package matched, so this returns null.
                return shopPackage;
            }
            return null;
        }).onResult(listener::onResult).runTransactionAsync();
    }

    /**
     * Assumes shopPackage is non-null; onShopDataLoaded only starts the listing after selecting a
     * package with a key. Null entries are skipped. The first listed package with the selected key
     * replaces the selected one, and the shop's purchases are then loaded into onPackagesLoaded or
     * onShopError. An empty listing, or one without that key, shows the error popup.
     */
    public final ShopPackageListingUpdateListener packageListingListener = packages -> {

        for (int i = 0; i < packages.size(); i++) {
            BelsatroShopPackage pack = packages.get(i);

            if (pack == null) {
                continue;
            }

            if (TextUtils.equals(shopPackage.getKey(), pack.getKey())) {
                shopPackage = pack;
                BelsatroSDK.shop()
                          .shopPurchasesHelper(shopData.getKey())
                          .onData(this::onPackagesLoaded)
                          .onError(this::onShopError)
                          .load();
                return;
            }
        }
        showErrorPopup();
    };

    /**
     * Called for each shop load. With no shop manager it only stops the refresh indicator and
     * leaves the old shop data in place.
     */
    public final void onShopDataLoaded(String key, BelsatroShopData shopData) {
        //No shop manager available
        if (shopManager == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        this.shopData = shopData;
        if (shopData == null) {
            QLog.w(TAG, "Unable to setup ok button styles, shop data is null");
        } else {
            BelsatroSimpleButtonData okButton = shopData.getOkButton();
            // Apply the shop background color.
            BelsatroStyle shopStyle = this.shopData.getStyle();
            if (shopStyle != null) {
                String background = shopStyle.getBgColor();
                if (!CTextUtils.isEmpty(background)) {
                    int backgroundColor = BelsatroUtil.color().hexToColor(background);
                    if (layout != null) {
                        layout.setBackgroundColor(backgroundColor);
                    }
                }
            }

            // The accent starts from the resource color and is replaced by the ok button's primary
            // color when one is set. The text color comes from the button's text color, or else
            // from the contrast of the accent. For example, a button with only a primary color
            // gets text and ripple in the same contrast color of that primary.
            int accentColor = BelsatroSettings.getColor(R.color.subscription_button_color);
            Integer textColor = null;
            if (okButton != null) {
                BelsatroStyle buttonStyle = okButton.getStyle();
                if (buttonStyle != null) {
                    String primaryColor = buttonStyle.getPrimaryColor();
                    String textColorHex = buttonStyle.getTextColor();
                    if (!CTextUtils.isEmpty(textColorHex)) {
                        textColor = ContestColors.parseColor(textColorHex);
                    }
                    if (!CTextUtils.isEmpty(primaryColor)) {
                        accentColor = BelsatroUtil.color().hexToColor(primaryColor);
                    }
                }
            }

            if (textColor == null) {
                textColor = BelsatroUtil.color().getContrastColor(accentColor);
            }

            // The ripple always uses the contrast of the accent, even when the button style sets
            // its own text color.
            int rippleColor = BelsatroUtil.color().getContrastColor(accentColor);
            BelsatroUtil.view(purchaseButton)
                        .setupRippleBackground(accentColor,
                                rippleColor,
                                Color.WHITE,
                                0,
                                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large));
            purchaseButton.setTextColor(textColor);
        }
        // Cleared before the asynchronous lookup, so onBuyClick, which needs a package, does
        // nothing until this load selects one.
        shopPackage = null;

        //Check if we already have purchase for given item if yes navigate away
        findPurchasedPackage(existingPackage -> {
            if (existingPackage != null) {
                navigateAfterPurchase(existingPackage);
                return;
            }

            //Show the shop article and load the first package
            if (shopData != null) {
                articleView.update(shopData.getArticle());

                shopPackage = shopData.findFirstPackage();
                if (shopPackage != null && shopPackage.getKey() != null) {
                    // The purchase listener is registered under this shop key before packages
                    // load, so purchase results reach purchaseListener.
                    shopManager.setShopPurchaseListener(key, purchaseListener);
                    shopManager.loadPackages(this.shopData, packageListingListener);
                    return;
                }
            }
            // Reached when there is no shop data or its first package has no key.
            showErrorPopup();
        });
    }

    /**
     * A non-empty purchase list means the shop was already bought, unless it is consumable; an
     * empty one finishes loading with the current package.
     */
    public final void onPackagesLoaded(List<?> purchases) {
        // Any earlier purchase of a shop that is not consumable goes straight to post-purchase.
        if (purchases != null && !purchases.isEmpty() && !"consumable".equals(shopData.getShopType())) {
            navigateAfterPurchase(shopPackage);
        } else {
            onAnyLoadingFinished(shopPackage);
        }
    }

    public final void onShopError(int type, String message) {
        //Show the current package even if purchases could not be loaded
        onAnyLoadingFinished(shopPackage);
    }

    /**
     * The refresh indicator is stopped first, so it also stops when the method returns early.
     */
    private void onAnyLoadingFinished(BelsatroShopPackage packageToSelect) {
        swipeRefresh.setRefreshing(false);
        if (shopData == null || layout == null) {
            //No shop data or no layout
            return;
        }

        //Select the package and show its price
        shopPackage = packageToSelect;
        updateBuyButtonText();
        //Finish loading phase
        startContentPhase();
    }

    /**
     * Registered with the shop manager in onShopDataLoaded.
     */
    public final ShopPurchaseListener purchaseListener = new ShopPurchaseListener() {
        @Override
        public void onPurchaseError(BelsatroPurchaseData purchaseData, int errorCode, String message) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String error = BelsatroSettings.getString(R.string.belsatro_purchase_failed);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }

            // Undoes what onBuyClick did before buying: restores the label, re-enables the button
            // and hides the spinner.
            updateBuyButtonText();
            purchaseButton.setEnabled(true);
            purchaseSpinner.setVisibility(View.GONE);
        }

        @Override
        public void onPurchaseSuccess(final BelsatroPurchaseData purchaseData) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String success = BelsatroSettings.getString(R.string.belsatro_purchase_succeeded);
                Toast.makeText(activity, success, Toast.LENGTH_LONG).show();
            }

            // Navigation needs a context, so a detached fragment only shows the toast and
            // refreshes the cache.
            if (getContext() != null) {
                navigateAfterPurchase(shopPackage);
            }

            //Update purchase cache info
            if (shopData != null) {
                // An interval of 0 forces the purchase list to reload instead of using cached
                // data.
                BelsatroSDK.shop()
                          .shopPurchasesHelper(shopData.getKey())
                          .setUpdateInterval(0L)
                          .load();
            }
        }
    };

    /**
     * The label is the ok button text, or the default buy string when empty. Both the label and
     * the shop's currency template go through ShopWildCardFormatter with the current shop and
     * package, and they are joined on two lines, label first.
     */
    public final void updateBuyButtonText() {
        final BelsatroSimpleButtonData okButton = shopData == null ? null : shopData.getOkButton();
        String buyText = okButton == null ? null : okButton.getText();
        if (CTextUtils.isEmpty(buyText)) {
            buyText = BelsatroSettings.getString(R.string.belsatro_buy);
        }
        String currencyText = new ShopWildCardFormatter(shopData, shopPackage)
                .format(shopData.getCurrencyTemplate());
        buyText = new ShopWildCardFormatter(shopData, shopPackage).format(buyText);
        purchaseButton.setText(buyText + "\n" + currencyText);
    }

    public final void showErrorPopup() {
        swipeRefresh.setRefreshing(false);

        // The positive button calls updateContent, which retries loading with the default update
        // interval.
        BelsatroPopupFragment.createPopup(OkWeb.NOT_FOUND, BelsatroPopupFragment.TYPE_ERROR_DIALOG)
                .setOnPositiveClick(this::updateContent)
                .showPopup(getScreenActivity());
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment_single_item;
    }

    /**
     * Listeners are attached before the manager check. Without a shop manager the error popup
     * shows and the loading phase never starts.
     */
    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        swipeRefresh = rootView.findViewById(R.id.belsatro_shop_fragment_single_item_swipe_refresh);
        articleView = rootView.findViewById(R.id.belsatro_shop_fragment_article_view);
        purchaseButton = rootView.findViewById(R.id.belsatro_purchase_single_item_button);
        purchaseSpinner = rootView.findViewById(R.id.belsatro_purchase_button_spinner);

        swipeRefresh.setOnRefreshListener(refreshListener);

        //Hide article thumbnails
        articleView.setThumbnails(false);
        BelsatroUtil.color().setupSpinnerColor(purchaseSpinner, Color.WHITE);

        purchaseButton.setOnClickListener(this::onBuyClick);

        shopManager = BelsatroSettings.config().getShopManager();
        if (shopManager == null) {
            showErrorPopup();
            return;
        }
        startLoadingPhase();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screenActivity, Bundle bundle) {
        // Without a shop manager there is nothing to load, and loadShop would reach
        // onShopDataLoaded, which stops at the same check.
        if (shopManager == null) {
            return;
        }

        //Load with the default update interval
        loadShop(-1L);
    }

    /**
     * updateEvent is passed on as the update interval. Pull-to-refresh passes 0, which is set and
     * forces a reload, while updateContent passes -1, which is skipped so the helper keeps its
     * default. A missing or empty shop key only stops the refresh indicator, and a load error
     * shows the error popup.
     */
    public final void loadShop(final long updateEvent) {
        Bundle arguments = getArguments();
        String key = arguments == null ? null : arguments.getString("intent_belsatro_key", null);
        if (!TextUtils.isEmpty(key)) {
            final String finalKey = key;
            BelsatroSdkHelper<BelsatroShopData> loadingAction = BelsatroSDK.shop().shopHelper(finalKey)
                    .onData(shopData -> onShopDataLoaded(finalKey, shopData))
                    .onError((type, message) -> showErrorPopup());
            // A negative value keeps the default update interval
            if (updateEvent >= 0) {
                loadingAction.setUpdateInterval(updateEvent);
            }
            loadingAction.load();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    public final void onBuyClick(View view) {
        // Checks again for an earlier purchase at click time, so a shop that is not consumable and
        // is already owned navigates on instead of being bought again.
        findPurchasedPackage(purchasedPackage -> {
            if (purchasedPackage != null) {
                navigateAfterPurchase(purchasedPackage);
                return;
            }
            BelsatroBaseActivity activity = getBaseActivity();
            if (shopManager != null && shopData != null && shopPackage != null && activity != null) {
                // The label is emptied while the spinner shows, and the button is disabled to
                // block repeated clicks until purchaseListener reports back.
                purchaseButton.setText("");
                purchaseButton.setEnabled(false);
                purchaseSpinner.setVisibility(View.VISIBLE);

                shopManager.buySingleItem(activity, shopData, shopPackage);
            }
        });
    }

    /**
     * Does nothing when the package is null or has no after-purchase navigation.
     */
    public final void navigateAfterPurchase(final BelsatroShopPackage purchasedPackage) {
        if (purchasedPackage != null) {
            final BelsatroNavigationData afterPurchase = purchasedPackage.getAfterPurchaseNavigation();
            if (afterPurchase != null) {
                // The target gets a copy of this fragment's arguments plus the navigation URLs.
                Bundle bundle = new Bundle(getArguments());

                String redirect = getArguments() == null ? null : getArguments().getString("shop_redirect", null);
                // A non-empty shop_redirect argument takes precedence. For example, when it is
                // set, that string becomes intent_internal_url in place of the package's internal
                // URL, while the error URL always comes from the package.
                if (!TextUtils.isEmpty(redirect)) {
                    bundle.putString("intent_internal_url", redirect);
                } else {
                    bundle.putString("intent_internal_url", afterPurchase.getInternalUrl());
                }
                bundle.putString("intent_error_internal_url", afterPurchase.getErrorInternalUrl());

                Fragment targetFrame = BelsatroNavigationData.getTargetFrame(getContext(), bundle);
                if (targetFrame != null) {
                    targetFrame.setArguments(bundle);
                }

                // The content phase starts before the swap, including when navigation comes
                // straight from loading without onAnyLoadingFinished.
                startContentPhase();
                replaceSelf(targetFrame);
            }
        }
    }
}

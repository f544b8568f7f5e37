/*
 * Shows a subscription shop whose key comes from the fragment arguments, then decides whether the
 * user gets a purchase menu or a manage menu, and moves on once a subscription with access exists.
 * Data flows from the shop helper into shopData, then into updateContent, which styles the screen,
 * loads packages through the shop manager and checks stored purchases and Google Play to fill
 * purchaseData. Purchase, restore, the navigate button and the active-subscription check all end
 * in useAfterPurchaseNavigation, which either closes the screen with a redirect or replaces this
 * fragment with a target frame. onLayoutCreated must run first, because it binds the views and the
 * shop manager that every later step reads. The flags afterPurchaseNavigated and restoreInProgress
 * limit navigation and server status refreshes to one each per fragment instance.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.activity.purchase.BaseShopFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.purchase.ShopPurchaseListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.shop.RestoreSubscription;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.List;

/**
 * Displays available subscriptions and allows the user to purchase them. User can also manage
 * purchased subscriptions through this view.
 */
public class BelsatroSubscriptionFragment extends BaseShopFragment {

    /**
     * Gets called when user has selected a subscription.
     */
    public interface SubscriptionListener {
        /**
         * Receives the package the user picked; the fragment's own implementation navigates onward
         * when that package is already the active one, and otherwise starts a purchase.
         */
        void buySelectedSubscription(@NonNull BelsatroShopPackage shopPackage);
    }

    /**
     * Shop definition for the key in the arguments; while it is null, updateContent only triggers
     * a load and returns, and the load callback calls updateContent again.
     */
    @Nullable BelsatroShopData shopData;
    /**
     * Current subscription purchase, set by setActiveSubscription from either a stored purchase
     * with access or the purchase the Google Play check reports, and cleared when that check finds
     * none.
     */
    @Nullable BelsatroPurchaseData purchaseData;
    private View bottomControlsLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView manageSubscriptionButton;
    private TextView restorePurchaseButton;
    private Button navigateButton;
    private BelsatroArticleView articleView;
    private ViewGroup menuContainer;
    /**
     * Orientation the layout was built for, compared in onConfigurationChanged so the activity is
     * recreated only when the orientation really differs.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When orientation changes, we are going to restart the activity.
        Activity activity = getActivity();
        // Configuration changes that keep the same orientation pass through without recreating the
        // activity.
        if (activity != null && newConfig.orientation != lastOrientation) {
            activity.recreate();
            lastOrientation = newConfig.orientation;
        }
    }

    /**
     * One instance per fragment, so the exact object added to the host activity can be removed
     * again in onDestroyView.
     */
    final private OnBackListener backListener = new SubscriptionBackListener(this);

    @Override
    public void onDestroyView() {
        BelsatroBaseActivity activity = getBaseActivity();
        // Unregisters the listener added in onLayoutCreated, so back presses stop reaching this
        // fragment once its views are gone.
        if (activity != null) activity.removeOnBackListener(backListener);
        super.onDestroyView();
    }

    @Override public int getLayout() {
        return R.layout.belsatro_subscription_fragment;
    }

    @Override public void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without this, the first configuration change would compare against the undefined
        // starting value and always recreate.
        lastOrientation = BelsatroSettings.getContext().getResources().getConfiguration().orientation;
        bottomControlsLayout = findViewById(R.id.belsatro_subscription_bottom_controls_layout);
        swipeRefresh = findViewById(R.id.belsatro_subscription_fragment_swipe_refresh);
        articleView = findViewById(R.id.belsatro_subscription_fragment_article_view);
        menuContainer = findViewById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        restorePurchaseButton = findViewById(R.id.belsatro_subscription_fragment_restore_purchase_button);
        manageSubscriptionButton = findViewById(R.id.belsatro_subscription_fragment_manage_subscriptions_buton);
        navigateButton = findViewById(R.id.belsatro_subscription_fragment_navigate_button);

        // Default target opens the general subscription management page in a browser; it is
        // replaced below once a shop manager is available.
        manageSubscriptionButton.setOnClickListener(new OnBelsatroContentClick().setTarget("web").setWebUrl(BelsatroSettings.getString(R.string.google_play_manage_subscriptions)).setOpenInBrowser(true));
        articleView.setThumbnails(false);
        navigateButton.setOnClickListener(v -> useAfterPurchaseNavigation());
        swipeRefresh.setOnRefreshListener(refreshListener);

        BelsatroBaseActivity baseActivity = getBaseActivity();
        // Removing before adding keeps a single registration if the layout is created again for
        // the same fragment.
        if (baseActivity != null) {
            baseActivity.removeOnBackListener(backListener);
            baseActivity.addOnBackListener(backListener);
        }

        shopManager = BelsatroSettings.config().getShopManager();
        // Without a shop manager nothing can be loaded or bought, so only the error popup appears
        // and the loading phase is never started.
        if (shopManager == null) {
            showErrorPopup();
            return;
        }

        Bundle args = getArguments();
        // Purchase results for the shop key from the arguments are delivered to
        // shopPurchaseListener below.
        shopManager.setShopPurchaseListener(args != null ? args.getString("intent_belsatro_key", null) : null, shopPurchaseListener);
        String packageName = BelsatroSettings.getContext().getApplicationContext().getPackageName();
        // For a purchase made on Google Play the link points at that single subscription, built
        // from its Play ID and this app's package name; otherwise it points at the general
        // management page.
        manageSubscriptionButton.setOnClickListener(new OnBelsatroContentClick().setTarget("web").setWebUrl(purchaseData != null && "google_play".equals(purchaseData.getPurchasePlatform()) ? BelsatroSettings.getString(R.string.google_play_manage_single_subscription, purchaseData.getPlayID(), packageName) : BelsatroSettings.getString(R.string.google_play_manage_subscriptions)).setOpenInBrowser(true));

        // A purchase in its grace period turns the button into a red payment-problem warning
        // instead of the normal manage label.
        if (purchaseData != null && purchaseData.inGracePeriod()) {
            manageSubscriptionButton.setTextColor(BelsatroSettings.getColor(R.color.belsatro_red));
            manageSubscriptionButton.setText(BelsatroSettings.getString(R.string.belsatro_problem_with_your_payment));
        } else {
            manageSubscriptionButton.setTextColor(BelsatroSettings.getColor(R.color.belsatro_black));
            manageSubscriptionButton.setText(BelsatroSettings.getString(R.string.belsatro_manage_subscriptions));
        }

        startLoadingPhase();
    }

    /**
     * Pull-to-refresh passes 0, which loadShopData forwards as the helper's update interval;
     * updateContent passes -1, which leaves the helper's interval untouched.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadShopData(0);

    private void loadShopData(long interval) {
        Bundle args = getArguments();
        String shopKey = args != null ? args.getString("intent_belsatro_key", null) : null;
        // With no shop key there is nothing to load, so the refresh spinner is stopped and the
        // screen stays as it is.
        if (TextUtils.isEmpty(shopKey)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        BelsatroSdkHelper helper = BelsatroSDK.shop().shopHelper(shopKey)
                .onData(shopData -> {
                    d("setShopData[%s]", shopKey);
                    this.shopData = shopData;
                    updateContent();
                })
                .onError((errorCode, errorBody) -> showErrorPopup());
        // Negative means no override: -1 from updateContent skips this call, while 0 from a
        // refresh sets the interval to zero.
        if (interval >= 0) helper.setUpdateInterval(interval);
        helper.load();
    }

    /**
     * Runs in two stages: without shopData it starts a load and returns, and with data it applies
     * colors, renders the article, loads packages and then scans purchases to choose the menu.
     */
    @Override
    public void updateContent(@Nullable BelsatroScreenActivity parent, @Nullable Bundle args) {
        if (shopData == null) {
            loadShopData(-1);
            return;
        }
        swipeRefresh.setRefreshing(false);
        if (shopManager == null) {
            showErrorPopup();
            return;
        }

        // Background defaults to white and text follows the background unless the style gives a
        // text color; for example, a style with only a background hex gets its text color from
        // getContrastColor of that background.
        int backgroundColor = Color.WHITE;
        Integer textColor = null;
        BelsatroStyle articleStyle = shopData.getStyle();
        if (articleStyle != null) {
            String bgColor = articleStyle.getBgColor();
            String txtColor = articleStyle.getTextColor();
            if (!CTextUtils.isEmpty(txtColor)) textColor = ContestColors.parseColor(txtColor);
            if (!CTextUtils.isEmpty(bgColor)) backgroundColor = BelsatroUtil.color().hexToColor(bgColor);
        }
        if (textColor == null) textColor = BelsatroUtil.color().getContrastColor(backgroundColor);

        swipeRefresh.setBackgroundColor(backgroundColor);
        bottomControlsLayout.setBackgroundColor(backgroundColor);
        restorePurchaseButton.setTextColor(textColor);
        manageSubscriptionButton.setTextColor(textColor);

        articleView.update(shopData.getArticle());
        // The shop manager resolves the packages; an empty list is treated like a load failure and
        // only shows the error popup.
        shopManager.loadPackages(shopData, packages -> {
            // We already have error popup, lets just show that instead
            if (packages.isEmpty()) {
                showErrorPopup();
                return;
            }
            // The boolean from loadLocalPurchases is ignored here; the choice is read from
            // purchaseData, which that scan may have just replaced.
            loadLocalPurchases(hasSubscription -> {
                if (purchaseData != null) {
                    PurchaseSubscriptionData sub = purchaseData.getSubscriptionData();
                    // With access the manage menu is shown, and checkActiveSubscription then
                    // decides whether to stay on the content or navigate onward.
                    if (sub != null && sub.hasAccess()) {
                        // If user has already purchased subscription.
                        showSubscriptionMenu();
                        checkActiveSubscription();
                        return;
                    }
                }

                // User has not purchased subscription
                showPurchaseMenu();
                startContentPhase();
            });
        });
    }

    /**
     * Only a purchase whose package key matches one of the shop's packages leads to a second
     * purchase scan; a purchase for an unknown package, or missing data, just shows the content.
     */
    private void checkActiveSubscription() {
        if (purchaseData != null && shopData != null) {
            // Let's make sure purchase matches a valid package.
            BelsatroShopPackage selfShopPackage = null;
            // Keys are compared with equals on the shop package's key, so a null package key on
            // the purchase never matches.
            for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
                if (shopPackage.getKey().equals(purchaseData.getPackageKey())) {
                    selfShopPackage = shopPackage;
                }
            }
            if (selfShopPackage == null) {
                startContentPhase();
                return;
            }

            // Let's scan present local purchases and see if there is an active subscription.
            loadLocalPurchases(this::onActiveSubscriptionChecked);
            return;
        }

        // Shows article content.
        startContentPhase();
    }

    /**
     * Stays on the content when the arguments ask to manage subscriptions or the purchase gives no
     * access; with no arguments at all it goes straight to useAfterPurchaseNavigation, which still
     * checks access itself.
     */
    private void onActiveSubscriptionChecked(Boolean hasSubscription) {
        Bundle args = getArguments();
        if (args != null) {
            PurchaseSubscriptionData sub = null;
            if (purchaseData != null) sub = purchaseData.getSubscriptionData();
            // Manage purchased subscriptions, or stay here when there is no active subscription.
            if (args.getBoolean("manage_subscription", false) || sub == null || !sub.hasAccess()) {
                startContentPhase();
                return;
            }
        }

        useAfterPurchaseNavigation();
    }

    /**
     * Receives the outcome of purchases started by buySubscription through the shop manager.
     */
    private final ShopPurchaseListener shopPurchaseListener = new ShopPurchaseListener() {
        @Override
        public void onPurchaseError(@Nullable BelsatroPurchaseData purchase, int status, @NonNull String message) {
            Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_failed), Toast.LENGTH_LONG).show();
            // The content phase is restored on the UI thread, since this callback is not assumed
            // to arrive there.
            BelsatroWorkService.runOnUiThread(() -> startContentPhase());
        }

        @Override
        public void onPurchaseSuccess(@NonNull BelsatroPurchaseData purchase) {
            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_purchase_succeeded), Toast.LENGTH_LONG).show();
            // Stored purchases are read again so purchaseData reflects the new subscription before
            // navigation checks for access; the boolean result is not used.
            loadLocalPurchases(hasActiveSubscription -> useAfterPurchaseNavigation());
        }
    };

    /**
     * Guarded by afterPurchaseNavigated, so the first call that finds a purchase with access
     * starts navigation and every later call does nothing.
     */
    private void useAfterPurchaseNavigation() {
        // We will check that the user has active subscription.
        if (!afterPurchaseNavigated && purchaseData != null) {
            PurchaseSubscriptionData sub = purchaseData.getSubscriptionData();
            if (sub != null && sub.hasAccess()) {
                afterPurchaseNavigated = true;
                d("useAfterPurchaseNavigation");
                internalAfterPurchaseNavigation2();
            }
        }
    }

    /**
     * Set once navigation has started and not reset anywhere in this class.
     */
    private boolean afterPurchaseNavigated = false;

    private void showErrorPopup() {
        BelsatroPopupFragment fragment = BelsatroPopupFragment.createPopup(OkWeb.NOT_FOUND, BelsatroPopupFragment.TYPE_ERROR_DIALOG);
        // The popup's positive button retries through updateContent, which reloads the shop data
        // if it is still missing.
        fragment.setOnPositiveClick(this::updateContent);
        fragment.showPopup(getScreenActivity());
    }

    /**
     * Shows the subscription purchase menu.
     */
    private void showPurchaseMenu() {
        SubscriptionTierFragment fragment = new SubscriptionTierFragment();
        fragment.subscriptionListener = subscriptionListener;
        fragment.updateContent();
        fragment.shopData = shopData;
        fragment.purchaseData = purchaseData;
        boolean success = replaceMenuFragment(fragment, null);
        // The navigate button is hidden only when the menu was actually swapped;
        // replaceMenuFragment returns false when a tier menu is already shown.
        if (success) navigateButton.setVisibility(View.GONE);
    }

    private void showSubscriptionMenu() {
        ManageSubscriptionFragment fragment = new ManageSubscriptionFragment();
        // Packages chosen in the manage menu go straight to buySubscription, skipping
        // subscriptionListener's check for an already owned package; fallbackAction lets that menu
        // switch to the purchase menu.
        fragment.subscriptionListener = this::buySubscription;
        fragment.shopData = shopData;
        fragment.purchaseData = purchaseData;
        fragment.fallbackAction = this::showPurchaseMenu;
        // The explicit false overrides the default that replaceMenuFragment would derive from
        // whether an old menu exists.
        boolean success = replaceMenuFragment(fragment, false);
        if (success) navigateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes displayed menu fragment.
     */
    private void refreshMenuFragment() {
        Activity activity = getActivity();
        if (activity != null) {
            // After a back-stack pop, whichever menu now fills the placeholder gets the current
            // shop and purchase data and the matching navigate button visibility; any other
            // fragment type is left untouched.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
            if (fragment instanceof ManageSubscriptionFragment) {
                ManageSubscriptionFragment subscriptionFragment = (ManageSubscriptionFragment) fragment;
                subscriptionFragment.shopData = shopData;
                subscriptionFragment.purchaseData = purchaseData;
                subscriptionFragment.fallbackAction = this::showPurchaseMenu;
                // Unlike showSubscriptionMenu, a manage menu refreshed here gets
                // subscriptionListener, so picking the owned package navigates instead of buying.
                subscriptionFragment.subscriptionListener = subscriptionListener;
                navigateButton.setVisibility(View.VISIBLE);
            } else if (fragment instanceof SubscriptionTierFragment) {
                SubscriptionTierFragment subscriptionFragment = (SubscriptionTierFragment) fragment;
                subscriptionFragment.shopData = shopData;
                subscriptionFragment.purchaseData = purchaseData;
                subscriptionFragment.subscriptionListener = subscriptionListener;
                subscriptionFragment.updateContent();
                navigateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Navigates forward if the selected package is already owned, otherwise starts buying it.
     */
    private final SubscriptionListener subscriptionListener = shopPackage -> {
        // Example: the active purchase has package key A; tapping A navigates onward, while
        // tapping B starts buying B.
        if (purchaseData != null && purchaseData.getSubscriptionData() != null && purchaseData.getSubscriptionData().hasAccess() && purchaseData.getPackageKey().equals(shopPackage.getKey())) {
            useAfterPurchaseNavigation();
            return;
        }
        buySubscription(shopPackage);
    };

    private boolean replaceMenuFragment(@NonNull BaseShopFragment fragment, @Nullable Boolean removeOld) {
        // Returns false without a host activity, or when the placeholder already holds a fragment
        // of the same class, so repeated calls do not stack identical menus.
        if (getActivity() == null) return false;
        Fragment oldFragment = getChildFragmentManager().findFragmentById(R.id.belsatro_subscription_fragment_menu_fragment_placeholder);
        if (fragment.getClass().isInstance(oldFragment)) return false;

        // Everything back to and including the first back-stack entry is popped; three entries,
        // for example, become zero.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry entry = getChildFragmentManager().getBackStackEntryAt(0);
            getChildFragmentManager().popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        menuContainer.removeAllViews();
        // A null flag means the new menu replaces with removal only when an old menu is present.
        if (removeOld == null) removeOld = oldFragment != null;

        replaceFragment(R.id.belsatro_subscription_fragment_menu_fragment_placeholder, fragment, removeOld);
        return true;
    }

    boolean popMenuFragment() {
        // Returns true after popping one entry and refreshing the menu left in the placeholder
        // with current data, and false when the back stack is empty.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
            refreshMenuFragment();
            return true;
        }
        return false;
    }

    private void performAfterPurchaseNavigation(@Nullable BelsatroNavigationData navigationData) {
        // Null navigation data, for example when the purchase's package is not in its shop, ends
        // here without leaving the screen.
        if (navigationData == null) {
            w("Unable to perform after purchase navigation[null]");
            return;
        }

        menuContainer.removeAllViews();
        // The navigation data chooses between closing this screen and opening the redirect, or
        // swapping this fragment for a target frame; in both cases a shop_redirect argument takes
        // precedence over the data's internal URL.
        if (navigationData.isCloseCurrentScreen()) {
            // Close current screen
            Bundle args = getArguments();
            String redirect = args != null ? args.getString("shop_redirect", null) : null;
            // Example: an empty shop_redirect falls back to the internal URL; if both are empty,
            // the screen closes without opening anything.
            if (TextUtils.isEmpty(redirect)) redirect = navigationData.getInternalUrl();

            if (!TextUtils.isEmpty(redirect)) {
                OnBelsatroContentClick click = new OnBelsatroContentClick();
                click.setInternalUrl(redirect);
                click.setErrorInternalUrl(navigationData.getErrorInternalUrl());
                click.openContent();
            }
            d("after purchase navigation[close current screen] self: %s", redirect);
            finish();
        } else {
            // Replace self
            Bundle newArgs = new Bundle(getArguments());
            Bundle args = getArguments();
            String redirect = args != null ? args.getString("shop_redirect", null) : null;
            if (TextUtils.isEmpty(redirect)) redirect = navigationData.getInternalUrl();
            if (!TextUtils.isEmpty(redirect)) newArgs.putString("intent_internal_url", redirect);

            d("after purchase navigation[replace self] self: %s", redirect);
            newArgs.putString("intent_error_internal_url", navigationData.getErrorInternalUrl());
            Fragment selfAfter = BelsatroNavigationData.getTargetFrame(getContext(), newArgs);
            // Arguments are attached only when a target frame was found for them.
            if (selfAfter != null) selfAfter.setArguments(newArgs);
            replaceSelf(selfAfter);
        }
    }

    /**
     * Once set, updateServerSubscriptionStatus refuses further updates, which bounds the
     * loadLocalPurchases-update-loadLocalPurchases cycle to a single server request.
     */
    private boolean restoreInProgress = false;

    /**
     * Restores the detected purchase on the server.
     */
    private void restorePurchase() {
        // Nothing can be restored without both the shop and a detected purchase, so the content is
        // simply shown again.
        if (shopData == null || purchaseData == null) {
            startContentPhase();
            return;
        }

        // Disabled for the duration; it is enabled again in onRestoreFinished or in the error
        // handler below.
        restorePurchaseButton.setEnabled(false);
        startLoadingPhase();
        String packageKey = null;
        BelsatroShopPackage selfShopPackage = null;
        // The purchase is matched to a package first by package key, then by Play ID; the key of
        // the match, or null, is sent to the server with the purchase token.
        for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
            if (shopPackage.getKey().equals(purchaseData.getPackageKey())) {
                selfShopPackage = shopPackage;
                break;
            }
        }
        String playID = purchaseData.getPlayID();
        if (selfShopPackage == null && !TextUtils.isEmpty(playID)) {
            for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
                if (playID.equals(shopPackage.getPlayId())) {
                    selfShopPackage = shopPackage;
                    break;
                }
            }
        }
        if (selfShopPackage != null) packageKey = selfShopPackage.getKey();
        final BelsatroShopPackage finalSelfShopPackage = selfShopPackage;
        Bundle bundle = getArguments();
        RestoreSubscription request = new RestoreSubscription(purchaseData.getPurchaseToken(), bundle == null ? null : bundle.getString("intent_belsatro_key", null), packageKey == null ? null : packageKey);
        request.setOnSuccessListener(() -> loadLocalPurchases(this::onRestoreFinished));
        request.setOnErrorListener(responseCode -> {
            // A 404 with a matched package falls back to buying that package afresh; any other
            // error, or no matched package, just returns to the content.
            if (finalSelfShopPackage != null && responseCode == 404) {
                // We were not able to update current subscription, lets try to buy subscription
                buySubscription(finalSelfShopPackage);
            }
            restorePurchaseButton.setEnabled(true);
            startContentPhase();
        });
        request.runRequest();
    }

    /**
     * Re-enables the restore button, then applies the same stay-or-navigate rule as
     * onActiveSubscriptionChecked; the boolean from the scan is ignored.
     */
    private void onRestoreFinished(Boolean result) {
        restorePurchaseButton.setEnabled(true);

        Bundle args = getArguments();
        if (args != null) {
            // If purchase was restored, we will redirect to after purchase.
            // However, if purchase was restored and user wants to manage subscriptions, we shouldn't redirect.
            PurchaseSubscriptionData sub = null;
            if (purchaseData != null) sub = purchaseData.getSubscriptionData();
            if (args.getBoolean("manage_subscription", false) || sub == null || !sub.hasAccess()) {
                startContentPhase();
                return;
            }
        }

        useAfterPurchaseNavigation();
    }

    /**
     * Loads local purchases.
     */
    private void loadLocalPurchases(BelsatroResultListener<Boolean> activeListener) {
        // With no manager or shop data the answer is false and purchaseData keeps its current
        // value.
        if (shopManager == null || shopData == null) {
            activeListener.onResult(false);
            return;
        }
        String shopKey = shopData.getKey();

        // copyFromRealm detaches the results, so they stay usable after the asynchronous
        // transaction has closed.
        BelsatroRealmHelper.<List<BelsatroPurchaseData>>read(realm -> realm.copyFromRealm(realm.where(BelsatroPurchaseData.class).equalTo("shopKey", shopKey).findAll()))
                .onResult(purchaseData -> {
                    if (purchaseData != null) {
                        // The first purchase with access becomes purchaseData and ends the loop;
                        // an auto-renewing purchase without access met before it triggers a server
                        // refresh instead.
                        for (BelsatroPurchaseData data : purchaseData) {
                            if (data == null) continue;
                            PurchaseSubscriptionData sub = data.getSubscriptionData();
                            if (sub == null) continue;
                            if (sub.hasAccess()) {
                                setActiveSubscription(data);
                                break;
                            }
                            if (sub.isAutoRenew()) {
                                // Try update server side status and store status to content provider
                                if (updateServerSubscriptionStatus(data, activeListener)) return;
                            }
                        }
                    }
                    // The field, not a loop value, decides here, so a purchase set earlier still
                    // counts when no stored purchase has access.
                    if (this.purchaseData != null) {
                        PurchaseSubscriptionData sub = this.purchaseData.getSubscriptionData();
                        if (sub != null && sub.hasAccess()) {
                            activeListener.onResult(true);
                            return;
                        }
                    }
                    // Only when no purchase with access is known does the check go on to Google
                    // Play.
                    checkGooglePlaySubscription(activeListener);
                })
                .runTransactionAsync();
    }

    private void checkGooglePlaySubscription(BelsatroResultListener<Boolean> listener) {
        if (shopManager == null) {
            listener.onResult(false);
            return;
        }
        Bundle args = getArguments();
        String shopKey = args != null ? args.getString("intent_belsatro_key", null) : null;

        // A returned purchase becomes purchaseData and shows the restore button; no purchase
        // clears purchaseData and hides it. The listener gets true on any success, even without a
        // purchase, and false only on error.
        shopManager.asyncCheckShopSubscriptionFromGooglePlay(shopKey, new ShopPurchaseListener() {
            @Override
            public void onPurchaseError(@Nullable BelsatroPurchaseData purchase, int status, @NonNull String message) {
                // Both callbacks switch to the UI thread, because they change views and run
                // listeners that do the same.
                BelsatroWorkService.runOnUiThread(() -> listener.onResult(false));
            }

            @Override
            public void onPurchaseSuccess(@Nullable BelsatroPurchaseData purchase) {
                BelsatroWorkService.runOnUiThread(() -> {
                    if (purchase == null) {
                        d("No unknown purchases");
                        restorePurchaseButton.setVisibility(View.GONE);
                        setActiveSubscription(null);
                    } else {
                        d("Unknown purchase detected, restore purchase enabled");
                        setActiveSubscription(purchase);
                        restorePurchaseButton.setVisibility(View.VISIBLE);
                        restorePurchaseButton.setOnClickListener(v -> restorePurchase());
                    }
                    listener.onResult(true);
                });
            }
        });
    }

    /**
     * Refetches user purchases and updates subscription data.
     *
     * @param data subscription purchase
     * @return true if update has started
     */
    private boolean updateServerSubscriptionStatus(@NonNull BelsatroPurchaseData data, BelsatroResultListener<Boolean> listener) {
        // A refusal answers false to the listener at once and returns false, so the caller
        // continues its own scan.
        if (restoreInProgress) {
            listener.onResult(false);
            return false;
        }
        // Set before the request runs, so a rerun of loadLocalPurchases triggered by it cannot
        // start a second update.
        restoreInProgress = true;
        d("updateServerSubscriptionStatus purchase[%s]", data.getKey());
        RestoreSubscription request = new RestoreSubscription(data.getPurchaseToken(), data.getShopKey(), data.getPackageKey());
        // When the request reports back, loadLocalPurchases runs again with the same listener, and
        // the still-set flag keeps that pass from starting another update.
        request.setOnAfterRequestListener(result -> loadLocalPurchases(listener));
        request.runRequest();
        return true;
    }

    private void setActiveSubscription(@Nullable BelsatroPurchaseData purchaseData) {
        // A null argument clears the current purchase, which the Google Play check does when it
        // finds nothing.
        d("setActiveSubscription[%s]", purchaseData != null ? purchaseData.getKey() : "null");
        if (purchaseData != null) {
            PurchaseSubscriptionData sub = purchaseData.getSubscriptionData();
            if (sub != null) d("sub expiration[%s]", BelsatroUtil.time().formatDateAndTime(sub.getExpiration()));
            else d("ActiveSubscription sub: null");
        }
        this.purchaseData = purchaseData;
    }

    /**
     * =========================================================================================
     * After purchase actions
     * =========================================================================================
     */

    private void internalAfterPurchaseNavigation2() {
        // Looks up the navigation data for the current purchase's package and passes it to
        // performAfterPurchaseNavigation, which stops on null.
        d("internalAfterPurchaseNavigation()");
        fetchAfterPurchaseNavigation(this::performAfterPurchaseNavigation);
    }

    /**
     * Loads the shop for the purchase's own shop key instead of using the cached shopData, then
     * returns the matching package's after-purchase navigation; a missing shop, package list or
     * matching key gives null.
     */
    private void fetchAfterPurchaseNavigation(BelsatroResultListener<BelsatroNavigationData> listener) {
        if (purchaseData == null) {
            listener.onResult(null);
            return;
        }
        // Read before the asynchronous load, so a later change to purchaseData does not change
        // which package is matched.
        String packageKey = purchaseData.getPackageKey();
        BelsatroSDK.shop().shopHelper(purchaseData.getShopKey())
                .onData(shopData -> {
                    if (shopData == null || shopData.getPackages() == null) {
                        listener.onResult(null);
                        return;
                    }
                    for (BelsatroShopPackage shopPackage : shopData.getPackages()) {
                        if (packageKey.equals(shopPackage.getKey())) {
                            listener.onResult(shopPackage.getAfterPurchaseNavigation());
                            return;
                        }
                    }
                    listener.onResult(null);
                })
                .load();
    }

    /**
     * =========================================================================================
     * Buy subscription
     * =========================================================================================
     */
    private void buySubscription(@NonNull BelsatroShopPackage shopPackage) {
        // Does nothing without shop data or a base activity; the outcome arrives later through
        // shopPurchaseListener.
        BelsatroBaseActivity activity = getBaseActivity();
        if (shopData == null || activity == null) return;
        d("buy: %s", shopPackage.getKey());
        if (shopManager != null) shopManager.buySubscription(activity, shopData, shopPackage);
    }
}

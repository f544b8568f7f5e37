/*
 * Loads a shop by its key and embeds the matching shop screen in a container. onLayoutCreated
 * starts an open/close analytics event bound to the fragment lifecycle when the arguments carry a
 * key, then enters the loading phase. updateContent requests the shop data, and onShopLoaded picks
 * a child fragment from the shop type. A fragment from the configured content factory is preferred
 * over the built-in single-item, subscription or multi-item fragment. Unknown types fall back to a
 * fragment built from the error URL in the extras; a missing shop or load error shows a 404 error.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.purchase.multi.BelsatroMultiItemShopFragment;
import com.belsatro.sdk.activity.purchase.single.BelsatroSingleItemShopFragment;
import com.belsatro.sdk.activity.purchase.subscription.BelsatroSubscriptionFragment;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

/**
 * ShopFragment is using a BelsatroSDK to download ShopData.
 */

public class ShopFragment extends BelsatroContentFragment{

    @Override
    public final int getLayout() {
        return R.layout.belsatro_shop_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args!=null){
            // The shop key is required for analytics; the contest and participant keys are
            // optional and may be null.
            String key = args.getString("intent_belsatro_key", null);
            boolean hasKey = !TextUtils.isEmpty(key);
            CABuilder analytic = null;
            if(hasKey) {
                String contest = args.getString("intent_contest_key", null);
                String participant = args.getString("intent_participant_key", null);
                analytic = BelsatroAnalytic.event("shop").setAction("open","close");
                analytic.addData("key", key);
                analytic.addData("contest", contest);
                analytic.addData("participant", participant);
                analytic.startObservingLifecycle(this);
            }else{
                w("Unable to make analytics, ShopData is null");
            }
        }
        // The loading phase lasts until onShopLoaded or onShopError is called with the shop
        // result.
        startLoadingPhase();
    }

    /**
     * Every failure is shown as the same 404 error regardless of the code and message.
     */
    public final void onShopError(int code, String message){
        showError(404);
    }

    public final void onShopLoaded(Bundle intentExtras, final BelsatroShopData shopData){
        if (shopData == null) showError(404);
        else {
            startContentPhase();

            String type = shopData.getShopType();
            String shopUrl = "belsatro://" + type + "/" + shopData.getKey();
            BelsatroContentFragmentFactory contentFactory = BelsatroSettings.factory().getContentFactory();
            Bundle newIntentExtras = new Bundle();
            newIntentExtras.putString("intent_internal_url", shopUrl);
            Fragment fragment = null;

            // Consumable and permanent shops both ask the factory for a "consumable" fragment. The
            // factory sees only the new URL extras, while the chosen fragment still receives this
            // fragment's own arguments.
            if ("consumable".equals(type) ||
                    "permanent".equals(type)) {
                if(contentFactory!=null) fragment = contentFactory.makeContentFragment(getContext(), "consumable", newIntentExtras);
                if(fragment==null) fragment = new BelsatroSingleItemShopFragment();
                fragment.setArguments(getArguments());
            } else if ("subscription".equals(type)) {
                if(contentFactory!=null) fragment = contentFactory.makeContentFragment(getContext(), "subscription", newIntentExtras);
                if(fragment==null) fragment = new BelsatroSubscriptionFragment();
                fragment.setArguments(getArguments());
            } else if ("vote".equals(type)) {
                if(contentFactory!=null) fragment = contentFactory.makeContentFragment(getContext(), "vote", newIntentExtras);
                if(fragment==null) fragment = new BelsatroMultiItemShopFragment();
                fragment.setArguments(getArguments());
            }

            if (fragment == null) { // unknown shop type: open the error url instead
                // The error URL decides the fragment type, and updateDataFromUrl is applied to the
                // original extras before they are copied for the new fragment.
                LinkEngine linkEngine = BelsatroUtil.link(intentExtras.getString("intent_error_internal_url"));
                type = linkEngine.getType();
                linkEngine.updateDataFromUrl(intentExtras);
                Bundle newExtras = new Bundle(intentExtras);
                fragment = ContentPagerAdapter.createContentFragment(getContext(), type, newExtras);
                if (fragment != null) fragment.setArguments(newExtras);
            }
            replaceFragment(R.id.belsatro_shop_fragment_container, fragment, false);
        }
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screenActivity, Bundle intentExtras) {
        String key = intentExtras.getString("intent_belsatro_key", null);
        // Without a shop key nothing is requested, so the screen stays in its loading phase.
        if(TextUtils.isEmpty(key)) return;
        d("open Shop[%s]", key);
        BelsatroSDK.shop().shopHelper(key)
                .onData((result)-> onShopLoaded(intentExtras, result))
                .onError(this::onShopError)
                .load();
    }
}

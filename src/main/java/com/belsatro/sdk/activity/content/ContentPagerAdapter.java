/*
 * Supplies the pages of a screen's ViewPager2: an optional empty CloseFragment at position 0,
 * followed by one content fragment chosen by contentType. createContentFragment maps a type string
 * to a fragment, asking the configured content factory first and falling back to the built-in
 * table. updateScreenData turns a generic screen type into its default navigation item's type,
 * then applies per-type activity settings, which also decide whether the placeholder page exists
 * and so set the item count. The public fields arguments, contentType and showsPlaceholder are
 * shared state that createFragment reads and can rewrite when it redirects to an error link.
 */
package com.belsatro.sdk.activity.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import campaign.CampaignFragment;
import campaign.CampaignTimerFragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.consent.BelsatroConsentFragment;
import com.belsatro.sdk.activity.content.article.ArticleContentFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.image.BelsatroImageFragment;
import com.belsatro.sdk.activity.content.image.upload.BelsatroSelectImageFragment;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapFragment2;
import com.belsatro.sdk.activity.content.pdf.BelsatroPdfFragment;
import com.belsatro.sdk.activity.content.share.ShareFragmentBelsatro;
import com.belsatro.sdk.activity.content.survey.SurveyFragment;
import com.belsatro.sdk.activity.contest.BelsatroContestFragment;
import com.belsatro.sdk.activity.contest.create.EditContestParticipantFragment;
import com.belsatro.sdk.activity.contest.vote.controls.BelsatroParticipantFragment;
import com.belsatro.sdk.activity.convention.ConventionFragment;
import com.belsatro.sdk.activity.convo.ConvoFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.activity.purchase.ShopFragment;
import com.belsatro.sdk.activity.sup.BelsatroSUPFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.purchase.history.BelsatroPurchaseHistoryFragment;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import java.lang.ref.WeakReference;

import video.VideoFragment;

public final class ContentPagerAdapter extends FragmentStateAdapter {

    /**
     * Bundle given to every created fragment that has no arguments of its own; createFragment
     * creates it when needed and may replace it on the error fallback.
     */
    public Bundle arguments;
    public String contentType;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; createFragment returns a
     * bare CloseFragment once it is gone.
     */
    public final WeakReference<BelsatroScreenActivity> activityRef;
    public BelsatroScreenData screenData;
    /**
     * True means page 0 is the empty placeholder; updateContentTypeProperties overwrites it with
     * the resolved closing-page flag.
     */
    public boolean showsPlaceholder = true;

    /**
     * activity is the one fragments are built for and registered with, while fragmentActivity
     * hosts the adapter's fragments; callers may pass the same object for both.
     */
    public ContentPagerAdapter(@NonNull BelsatroScreenActivity activity,
                               @NonNull BelsatroScreenActivity fragmentActivity,
                               @Nullable String contentType, @Nullable Bundle arguments) {
        super(fragmentActivity);
        this.activityRef = new WeakReference<>(activity);
        this.arguments = arguments;
        this.contentType = contentType;
    }

    /**
     * Returns null when contentType is null, when the type is unknown, or for shop when no shop
     * manager is configured; a non-null factory result replaces the built-in mapping for any type.
     */
    @Nullable
    public static BelsatroContentFragment createContentFragment(@NonNull Context context, @Nullable final String contentType, @NonNull Bundle args) {
        if (contentType == null) return null;
        BelsatroContentFragment fragment = null;

        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        if (factory != null) fragment = factory.makeContentFragment(context, contentType, args);

        if (fragment == null) {
            switch (contentType) {
                case "article":
                    fragment = new ArticleContentFragment();
                    break;
                case "edit_contest_participant":
                    fragment = new EditContestParticipantFragment();
                    break;
                case "image":
                    fragment = new BelsatroImageFragment();
                    break;
                case "video":
                    fragment = new VideoFragment();
                    break;
                case "pdf":
                    fragment = new BelsatroPdfFragment();
                    break;
                case "map":
                    fragment = new BelsatroMapFragment2();
                    break;
                case "web":
                    fragment = new BelsatroWebFragment();
                    break;
                case "feed":
                    fragment = new BelsatroFeedFragment();
                    break;
                case "select_image":
                    fragment = new BelsatroSelectImageFragment();
                    break;
                case "upload_image":
                    fragment = new BelsatroUploadImageFragment();
                    break;
                case "share":
                    fragment = new ShareFragmentBelsatro();
                    break;
                case "sup":
                    fragment = new BelsatroSUPFragment();
                    break;
                case "survey":
                    fragment = new SurveyFragment();
                    break;
                case "convention":
                    fragment = new ConventionFragment();
                    break;
                case "consent":
                    fragment = new BelsatroConsentFragment();
                    break;
                case "pending_purchase":
                    fragment = new BelsatroPurchaseHistoryFragment();
                    break;
                case "shop":
                    // Without a configured shop manager the fragment stays null, and the caller's
                    // fallback applies.
                    if (BelsatroSettings.config().getShopManager() != null) {
                        fragment = new ShopFragment();
                    }
                    break;
                case "contest":
                    fragment = new BelsatroContestFragment();
                    break;
                case "convo":
                    fragment = new ConvoFragment();
                    break;
                case "campaign":
                    fragment = new CampaignFragment();
                    break;
                case "local-campaign":
                    fragment = new CampaignTimerFragment();
                    break;
                case "select_location":
                    fragment = new SelectLocationFragment();
                    break;
                case "update":
                    fragment = new BelsatroUpdateFragment();
                    break;
                case "participant":
                    fragment = new BelsatroParticipantFragment();
                    break;
                default:
                    break;
            }

        }
        return fragment;
    }

    @NonNull
    @Override
    public final Fragment createFragment(int position) {
        // Position 0 is the placeholder only while showsPlaceholder is true; with it off, position
        // 0 is the content page.
        BelsatroScreenActivity activity = activityRef.get();
        if (activity == null) {
            return new CloseFragment();
        } else {
            BelsatroContentFragment fragment;
            if (showsPlaceholder && position == 0) {
                // Empty placeholder page in front of the content.
                fragment = new CloseFragment();
            } else {
                // Created here so that content fragments and the error fallback always see a
                // non-null bundle.
                if (this.arguments == null) {
                    this.arguments = new Bundle();
                }

                fragment = createContentFragment(activity, contentType, arguments);
            }
            // The error link's type and data replace the current ones, and the method calls itself
            // again for the same position; the error key is cleared first, so the retry finds it
            // empty unless updateDataFromUrl puts it back, and a second failure ends in
            // CloseFragment.
            if (fragment == null && arguments != null) { // When content fragment is not created successfully.
                String errorUrl = arguments.getString("intent_error_internal_url");
                if (!TextUtils.isEmpty(errorUrl)) {
                    arguments.putString("intent_error_internal_url", (String) null);
                    arguments.putString("intent_internal_url", errorUrl);
                    LinkEngine linkEngine = BelsatroUtil.link(errorUrl);
                    contentType = linkEngine.getType();
                    arguments = linkEngine.updateDataFromUrl(arguments);
                    return createFragment(position);
                }
            }

            // The placeholder CloseFragment is registered as a content listener too.
            if (fragment != null) activity.addContentListener(fragment);

            // Fragments that already have arguments, for example from a factory, keep them.
            if (this.arguments != null && fragment != null && fragment.getArguments() == null) {
                fragment.setArguments(this.arguments);
            }

            // A null result is replaced, so this method never returns null.
            if (fragment != null) return fragment;
            else return new CloseFragment();
        }
    }

    @Override
    public final int getItemCount() {
        // For example, with the placeholder there are 2 pages, placeholder at 0 and content at 1;
        // without it there is 1.
        int count = 1; // The content page, plus the placeholder when shown.
        if (showsPlaceholder) count++;
        return count;
    }

    /**
     * Must be called for the per-type activity settings to apply; until then showsPlaceholder
     * keeps its default of true.
     */
    public final void updateScreenData(BelsatroScreenData screenData) {
        this.screenData = screenData;

        // A generic screen type takes the type that LinkEngine reads from the default navigation
        // item's internal URL.
        if ("screen".equalsIgnoreCase(contentType) &&
                screenData != null) {
            BelsatroNavigationData item = screenData.getDefaultNavItem();
            if (item != null) {
                LinkEngine engine = BelsatroUtil.link(item.getInternalUrl());
                contentType = engine.getType();
            }
        }

        if (this.contentType != null) {
            BelsatroScreenActivity activity = activityRef.get();
            if (activity != null) {
                updateContentTypeProperties(activity);
            }
        }
    }

    private void updateContentTypeProperties(BelsatroScreenActivity activity) {
        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        // A factory whose applyContentDefaults returns true takes over completely, so none of the
        // built-in settings, the closing-page flag or the toolbar auto-hide check below run.
        if (factory == null || !factory.applyContentDefaults(activity, contentType, arguments)) {
            Boolean hasClosingPage = null;
            // Each case sets the activity's chrome for its type; leaving hasClosingPage null
            // defers to the screen data below.
            switch (contentType) {
                case "select_image":
                    hasClosingPage = null;
                    activity.setHasDoneButton(true);
                    break;
                case "upload_image":
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    hasClosingPage = false;
                    activity.setHasDoneButton(true);
                    activity.setHasToolbar(true);
                    break;
                case "consent":
                    activity.setHasTranslucentBackground(true);
                    activity.setHasToolbar(false);
                    hasClosingPage = false;
                    break;
                case "survey":
                    // survey has no break, so it also gets the edit_contest_participant keyboard
                    // mode.
                    hasClosingPage = false;
                case "edit_contest_participant":
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case "select_location":
                case "share":
                    // Location and share pages open with the keyboard visible and resize around
                    // it.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    hasClosingPage = true;
                    activity.setFullScreen(true);
                    activity.setHasTranslucentBackground(true);
                    activity.setHasToolbar(false);
                    break;
                case "map":
                case "convention":
                case "feed":
                    hasClosingPage = false;
                    break;
                case "update":
                    activity.setBackgroundColor(activity.getResources().getColor(R.color.belsatro_black_30));
                    activity.setHasToolbar(false);
                    break;
                case "participant":
                case "image":
                    hasClosingPage = false;
                    activity.setHasToolbar(false);
                    break;
                case "video":
                    activity.setHasToolbar(false);
                    activity.setFullScreen(true);
                    activity.setNavigationBarColor(Color.BLACK);
                    activity.setStatusBarColor(Color.BLACK);
                    break;
                case "pending_purchase":
                case "contest":
                    hasClosingPage = false;
                    activity.setHasToolbar(true);
                    break;
                default:
                    break;
            }

            // For example, web is not listed, so it takes the screen data's swipe-to-close flag,
            // or false when there is no screen data.
            if (hasClosingPage == null) {
                if (screenData != null) hasClosingPage = screenData.isSwipeToClose();
                else hasClosingPage = false;
            }

            // Screens with a bottom navigation bar have no closing page.
            if (hasClosingPage && screenData != null && screenData.getBottomNav() != null) {
                hasClosingPage = false;
            }

            // The activity and the adapter get the same flag; changing showsPlaceholder moves the
            // content page between positions 0 and 1 and changes getItemCount.
            activity.setHasClosingPage(hasClosingPage);
            this.showsPlaceholder = hasClosingPage;

            activity.checkToolbarAutoHide(contentType);
        }
    }
}

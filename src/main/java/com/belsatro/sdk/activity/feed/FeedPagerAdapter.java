/*
 * Supplies ViewPager2 pages from the navigation list held in navigationBlock. For each position,
 * the entry's internal URL is resolved by LinkEngine into a content type and argument bundle, and
 * ContentPagerAdapter builds the matching fragment. A missing block, list or entry, or a type with
 * no fragment, yields a CloseFragment, so every counted position still gets a page. getItemCount
 * reads the same list, so the page count and the created pages stay in step.
 */
package com.belsatro.sdk.activity.feed;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.CloseFragment;
import com.belsatro.sdk.activity.content.ContentPagerAdapter;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import io.realm.RealmList;

public final class FeedPagerAdapter extends FragmentStateAdapter {

    @NonNull
    public final BelsatroScreenActivity activity;

    /**
     * Public and mutable; while null the pager has zero pages and createFragment returns
     * CloseFragment.
     */
    public BelsatroNavigationBlockData navigationBlock;

    /**
     * The first activity is handed to the content factory, while host is the FragmentActivity that
     * owns the pager's fragment lifecycle.
     */
    public FeedPagerAdapter(@NonNull BelsatroScreenActivity activity, BelsatroScreenActivity host) {
        super(host);
        this.activity = activity;
    }

    @NonNull
    @Override
    public final Fragment createFragment(int position) {

        if (navigationBlock == null) {
            return new CloseFragment();
        }

        RealmList<BelsatroNavigationData> data = navigationBlock.getNavList();
        // Guards out-of-range positions: with 3 entries, position 3 returns a CloseFragment
        // instead of throwing.
        if (data == null || data.size() <= position) {
            return new CloseFragment();
        }

        BelsatroNavigationData navigationData = data.get(position);
        if (navigationData == null) {
            return new CloseFragment();
        }

        LinkEngine engine = BelsatroUtil.link(navigationData.getInternalUrl());
        String type = engine.getType();
        Bundle args = engine.getData();

        // Set before the fragment is created, so the embedded page starts with inner navigation
        // turned off.
        args.putBoolean("intent_inner_navigation_enabled", false);

        Fragment fragment = ContentPagerAdapter.createContentFragment(this.activity, type, args);
        if (fragment == null) {
            fragment = new CloseFragment();
        }

        // Should have the same arguments
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final int getItemCount() {
        if (navigationBlock == null) return 0;
        final RealmList<BelsatroNavigationData> navList = navigationBlock.getNavList();

        return navList != null ? navList.size() : 0;
    }
}

/*
 * Builds, on the first content update only, a navigation bar and a ViewPager2 of feeds from a JSON
 * navigation block in the arguments. The bar is inserted into the pager's parent view, above or
 * below the pager, and linked to the pager. The page named by the feed key is then shown without
 * animation.
 */
package innernavigation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.feed.FeedPagerAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;

/**
 * The feed's inner navigation at the top or bottom of the screen: one pager page per entry of the
 * navigation block in "intent_inner_navi_data" (InnerNavigationData as JSON), the feed of
 * "intent_belsatro_key" selected first.
 */
public class BelsatroInnerNavigationFragment extends BelsatroContentFragment {

    /**
     * These stay null until updateContent builds them; pagerAdapter also serves as the built-once
     * flag.
     */
    public BelsatroNavigationLayout navigationLayout;
    public ViewPager2 viewPager;
    public FeedPagerAdapter pagerAdapter;

    @Override
    public int getLayout() {
        return R.layout.belsatro_inner_navigation_fragment;
    }

    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        // Only the pager comes from the layout; the bar is created in code later.
        viewPager = findViewById(R.id.belsatro_inner_navigation_pager);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // Built once; the pages load and refresh their own feeds.
        if (pagerAdapter != null) return;
        String json = args.getString("intent_inner_navi_data");
        InnerNavigationData data = CTextUtils.isEmpty(json) ? null : BelsatroRealm.getGsonParser().fromJson(json, InnerNavigationData.class);
        // Empty JSON or a missing block returns before pagerAdapter is set, so a later update with
        // valid data still builds the screen.
        if (data == null || data.getNavigationBlock() == null) return;

        String bgColor = args.getString("inner_bg_color");
        // Only a non-empty color tints the background, with belsatro_white handed to hexToColor as
        // its default.
        if (!CTextUtils.isEmpty(bgColor) && layout != null) {
            layout.setBackgroundColor(BelsatroUtil.color().hexToColor(bgColor, BelsatroSettings.getColor(R.color.belsatro_white)));
        }

        navigationLayout = new BelsatroNavigationLayout(activity);
        navigationLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        navigationLayout.setOrientation(LinearLayout.HORIZONTAL);
        navigationLayout.setItemSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.HORIZONTAL);
        int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
        navigationLayout.setItemPadding(padding, padding, padding, padding);
        // Items get the half margin on all four sides and the highlight twice that, e.g. 16 px
        // when margin_half is 8 px.
        navigationLayout.setHighlightPadding(padding * 2);
        navigationLayout.setNavigationBlock(data.getNavigationBlock());

        ViewGroup root = (ViewGroup) viewPager.getParent();
        // "bottom" appends the bar after all children, below the pager; any other location, null
        // included, puts it at index 0.
        root.addView(navigationLayout, "bottom".equals(data.getLocation()) ? root.getChildCount() : 0);

        pagerAdapter = new FeedPagerAdapter(activity, activity);
        pagerAdapter.navigationBlock = data.getNavigationBlock();
        viewPager.setUserInputEnabled(data.isSwipeEnabled());
        viewPager.setAdapter(pagerAdapter);
        navigationLayout.setViewPager(viewPager);

        navigationLayout.setSelectedNavigationByKey(args.getString("intent_belsatro_key"));
        int selected = navigationLayout.getCachedSelectedIndex();
        // Index 0 is already the pager's first page, so only a later index jumps, with
        // smoothScroll false to skip the slide.
        if (selected > 0) viewPager.setCurrentItem(selected, false);
    }
}

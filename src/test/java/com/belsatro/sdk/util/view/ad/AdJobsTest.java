package com.belsatro.sdk.util.view.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.activity.content.article.ArticleContentFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    static BelsatroFeedFragment feed(Activity screen) {
        // The feed fragment shown on the screen that the link opened.
        return ContentRun.content(screen, BelsatroFeedFragment.class);
    }

    @Test
    public void theFeedsAdRowShowsTheAdsImageAndOpensItsNavigation() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/news");
        BelsatroFeedFragment feed = feed(screen);
        // Waits for the item "third" to reach the adapter from the server; the ad row is then at
        // position 2.
        AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("third") != null, 5000);
        // Scrolled there first, because findViewHolderForAdapterPosition returns null for rows
        // that are not laid out.
        feed.recyclerView.scrollToPosition(2);
        AppRunner.idle(300);
        RecyclerView.ViewHolder row = feed.recyclerView.findViewHolderForAdapterPosition(2);
        assertNotNull(row);
        // The ad row's only child is the view chosen by the ad's type, here an image ad.
        BelsatroAdImageView ad = (BelsatroAdImageView) ((BelsatroAdView) row.itemView).getChildAt(0);
        ImageView image = ad.findViewById(R.id.belsatro_ad_image_view_image);
        // The image loads off the main thread, so the test waits until a drawable is set.
        AppRunner.waitUntil(() -> image.getDrawable() != null, 5000);
        // In a feed row the close button stays gone, unlike the top-placed ad in the last test.
        assertEquals(View.GONE, ad.findViewById(R.id.belsatro_ad_image_view_close_button).getVisibility());

        // The tap goes to the image's container, which opens the ad's navigation as a new screen.
        Taps.tap(ad.findViewById(R.id.belsatro_ad_image_view_image_container));
        Activity shop = AppRunner.nextScreen(5000);
        // The new screen gets its content type and key as intent extras: a shop, with key
        // "item-shop".
        assertEquals("shop", shop.getIntent().getStringExtra("intent_belsatro_content_type"));
        assertEquals("item-shop", shop.getIntent().getStringExtra("intent_belsatro_key"));
    }

    @Test
    public void aReusedRowWhoseAdTheServerLacksShowsNoneOfThePreviousAd() throws Exception {
        Activity screen = AppRunner.start("belsatro://article/ad-list");
        RecyclerView list = ContentRun.content(screen, ArticleContentFragment.class).articleView.findViewById(R.id.belsatro_article_content_recycler);
        // Both checks are needed: the row exists once laid out, but its image child comes only
        // after the ad data has arrived.
        AppRunner.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((BelsatroAdView) list.findViewHolderForAdapterPosition(0).itemView).getChildAt(0) instanceof BelsatroAdImageView, 5000);
        // Kept to show that row 6 later reuses this very view.
        View firstAdRow = list.findViewHolderForAdapterPosition(0).itemView;
        // scrolled as a finger does, row by row, until the last row (the missing ad) shows in the first ad's reused row
        while (list.findViewHolderForAdapterPosition(6) == null) {
            list.scrollBy(0, 100);
            AppRunner.idle(50);
        }
        BelsatroAdView gone = (BelsatroAdView) list.findViewHolderForAdapterPosition(6).itemView;
        // The same view object, so any child left in it would be the first ad's.
        assertSame(firstAdRow, gone);
        // Gives the request for the missing ad time to finish, after which the row must be empty.
        AppRunner.idle(1500);
        assertEquals(0, gone.getChildCount());
    }

    @Test
    public void aTopPlacedAdCanBeClosedAndAnAdWithoutImageShowsNothing() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/news");
        // Built directly rather than taken from a list, so update alone decides its content.
        BelsatroAdView view = new BelsatroAdView(screen);
        AdData top = BelsatroRealm.getGsonParser().fromJson("{\"key\":\"ad1\",\"title\":\"Demo ad\",\"type\":\"image\",\"placement\":\"top\","
                + "\"image\":{\"key\":\"img-gold\",\"image_key\":\"img-gold\",\"ratio\":1.0}}", AdData.class);
        // A top placement with an image gives an image ad view with a visible close button.
        view.update(top);
        BelsatroAdImageView ad = (BelsatroAdImageView) view.getChildAt(0);
        View close = ad.findViewById(R.id.belsatro_ad_image_view_close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing hides the image ad child; the BelsatroAdView itself stays in place.
        close.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // the same view, as a recycled row, given an ad of another type shows that ad
        view.update(BelsatroRealm.getGsonParser().fromJson("{\"key\":\"ad3\",\"type\":\"article\",\"article\":{\"key\":\"second\",\"title\":\"Ad article\"}}", AdData.class));
        assertEquals(true, view.getChildAt(0) instanceof BelsatroAdArticleView);

        BelsatroAdView other = new BelsatroAdView(screen);
        // A video ad with no image data leaves the view without any child.
        other.update(BelsatroRealm.getGsonParser().fromJson("{\"key\":\"ad2\",\"type\":\"video\"}", AdData.class));
        assertEquals(0, other.getChildCount());
    }
}

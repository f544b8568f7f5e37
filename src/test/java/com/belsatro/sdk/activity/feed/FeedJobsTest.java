/*
 * Drives the feed screens under Robolectric against the test content server. Each test opens a
 * feed by deep link, or inflates its layout, and looks up the feed fragment through ContentRun. It
 * then waits with AppRunner.waitUntil, up to 5000 ms, for adapter items by key before checking
 * item types, taps, paging, pull-to-refresh, the inner navigation bar and the sticky header frame.
 */
package com.belsatro.sdk.activity.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;

import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Test
    public void feedShowsHeaderItemsAdAndLoadsTheNextPageAndRefreshes() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/news");
        BelsatroFeedFragment feed = ContentRun.content(screen, BelsatroFeedFragment.class);
        assertNotNull(feed);
        // The item "third" arriving is taken as the first page having loaded, so the text and
        // view-type checks below read a filled adapter.
        AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("third") != null, 5000);
        List<String> texts = AppRunner.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Top news today", "Second story")));
        assertEquals(1, feed.feedAdapter.getItemViewType(0)); // header article
        assertEquals(4, feed.feedAdapter.getItemViewType(2)); // the ad at its position
        while (ContentRun.started() != null) ;
        // Tapping the row with that text should start the article screen, and the started intent
        // carries the article key in intent_belsatro_key.
        Taps.tap(feed.recyclerView, "Second story");
        assertEquals("second", ContentRun.started().getStringExtra("intent_belsatro_key"));

        // Scrolling to the last adapter position is what asks the feed for its next page. The wait
        // for "fifth" stands for that page having been fetched and appended.
        feed.recyclerView.scrollToPosition(feed.feedAdapter.getItemCount() - 1);
        AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("fifth") != null, 5000);

        SwipeRefreshLayout refresh = feed.swipeRefresh;
        // SwipeRefreshLayout offers no getter for its refresh listener, so reflection reads
        // mListener and calls it directly, as a pull gesture would, without simulating the drag.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting the refreshing state first mirrors what a pull leaves behind. The wait below for
        // isRefreshing to turn false then shows that the feed ended the refresh itself.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppRunner.waitUntil(() -> !refresh.isRefreshing(), 5000);
        // After the refresh the first page is expected again: the header type at position 0 and
        // the item "second" present.
        assertEquals(1, feed.feedAdapter.getItemViewType(0));
        assertNotNull(feed.feedAdapter.getAdapterItemForID("second"));
    }

    @Test
    public void aNextPageThatFailedToLoadIsRequestedAgainAfterScrollingBack() throws Exception {
        // The news feed data is copied under the key "news-retry" with next_page_key "later". No
        // page file exists yet for that key, so the first next-page request gets 404.
        standin.ContentServer server = AppRunner.server();
        JsonObject news = AppRunner.data("feeds/news");
        news.addProperty("key", "news-retry");
        news.getAsJsonObject("page").addProperty("next_page_key", "later");
        server.override("feeds/news-retry", news);
        try {
            Activity screen = AppRunner.start("belsatro://feed/news-retry");
            BelsatroFeedFragment feed = ContentRun.content(screen, BelsatroFeedFragment.class);
            AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("third") != null, 5000);
            // Requests made before the scroll are counted, so that only the calls caused from here
            // on are examined.
            int calls = server.calls().size();
            feed.recyclerView.scrollToPosition(feed.feedAdapter.getItemCount() - 1);
            String pageCall = "GET /api/feeds/news-retry/page"; // not there yet: the server answers 404
            // A last index at or past the saved count means the page request was made after the
            // scroll.
            AppRunner.waitUntil(() -> server.calls().lastIndexOf(pageCall) >= calls, 5000);
            // The extra second gives the feed time to retry on its own if it were going to. The
            // count below must still be one.
            AppRunner.idle(1000);
            List<String> after = server.calls().subList(calls, server.calls().size());
            assertEquals(after.toString(), 1, after.stream().filter(pageCall::equals).count()); // no retry until the user scrolls

            // The server builds the page name from the feed key, "_page", and "_" plus the next
            // key. For feed news-retry and next key later, that name is
            // feeds/news-retry_page_later, which is served from now on.
            JsonObject page = AppRunner.data("feeds/news_page_2");
            page.addProperty("page_key", "later");
            server.override("feeds/news-retry_page_later", page);
            // A small scroll up and then down to the end acts as the user scrolling back, and only
            // this should trigger the new request that delivers "fifth".
            feed.recyclerView.scrollBy(0, -50);
            AppRunner.idle(300);
            feed.recyclerView.scrollBy(0, 1000); // on to the end, wherever the layout put it
            AppRunner.waitUntil(() -> feed.feedAdapter.getAdapterItemForID("fifth") != null, 5000);
        } finally {
            server.override("feeds/news-retry", null);
            server.override("feeds/news-retry_page_later", null);
        }
    }

    @Test
    public void topInnerNavigationPagesOverTheFeedsEntries() throws Exception {
        Activity screen = AppRunner.start("belsatro://feed/sections");
        // Both the inner navigation fragment and a loaded story are awaited, so the text checks
        // below see the finished layout.
        AppRunner.waitUntil(() -> ContentRun.content(screen, innernavigation.BelsatroInnerNavigationFragment.class) != null
                && AppRunner.texts(screen.getWindow().getDecorView()).contains("Section story"), 5000);
        innernavigation.BelsatroInnerNavigationFragment inner = ContentRun.content(screen, innernavigation.BelsatroInnerNavigationFragment.class);
        List<String> texts = AppRunner.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Sections", "News")));
        assertTrue(texts.indexOf("News") < texts.indexOf("Section story")); // the bar on top

        // Selecting index 1 in the navigation bar should move the pager to page 1, which shows the
        // news feed's "Second story".
        inner.navigationLayout.setSelectedNavigationIndex(1);
        AppRunner.waitUntil(() -> inner.viewPager.getCurrentItem() == 1
                && AppRunner.texts(screen.getWindow().getDecorView()).contains("Second story"), 5000);
    }

    @Test
    public void theStickyHeadersOfAFeedCanBeSwitchedBeforeItsFirstLayout() throws Exception {
        // The screen only serves as a context here. The layout is inflated without a parent, so no
        // layout pass has run when the frame is switched.
        Activity screen = AppRunner.start(null);
        android.view.View feed = android.view.LayoutInflater.from(screen).inflate(com.belsatro.sdk.R.layout.belsatro_feed_fragment, null);
        BelsatroStickyHeaderFrame frame = feed.findViewById(com.belsatro.sdk.R.id.belsatro_feed_widget_sticky_frame);
        frame.setEnabled(false); // as a feed whose inner navigation isn't sticky is bound
        assertFalse(frame.isEnabled());
    }
}

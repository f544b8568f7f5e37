/*
 * Checks the pending purchase history. A vote buy that Play leaves pending closes the shop and
 * opens the history, which lists the purchase with its contest and a Complete purchase button. The
 * contest screen then shows a pending votes button and a menu entry to the history. With nothing
 * bought, the list holds only the contest header, and the all-purchases history leaves its loading
 * phase. buyVotesPending holds the shared buy steps, and the billing client is reset after each
 * test.
 */
package com.belsatro.sdk.service.purchase.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belsatro.sdk.activity.purchase.ShopRun.purchase;
import static com.belsatro.sdk.activity.purchase.ShopRun.root;
import static com.belsatro.sdk.activity.purchase.ShopRun.tap;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The purchases of a contest, from the start (billing stand-in answers unpaid unless the test says). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PurchaseHistoryJobsTest {

    @After
    public void unpaid() {
        // Clears the pending purchase a test queued on the billing client.
        BillingClient.testReset();
    }

    @Test
    public void pendingVotePurchaseIsListedWithItsContest() throws Exception {
        Activity shop = buyVotesPending("GPA.3", "token-pending");
        // The pending buy opens the history screen; ten seconds allows for the purchase round
        // trip.
        Activity history = AppRunner.nextScreen(10_000);
        Taps.await(root(history), "Singer Anna");
        List<String> texts = AppRunner.texts(root(history));
        assertTrue(texts.toString(), texts.containsAll(List.of("Vote shop contest", "Pending", "50", "Complete purchase")));
        // The shop closes once the purchase is pending.
        assertTrue(shop.isFinishing());
    }

    @Test
    public void contestBoughtForShowsPendingVotesAndHistoryButtons() throws Exception {
        buyVotesPending("GPA.4", "token-pending-2");
        Taps.await(root(AppRunner.nextScreen(10_000)), "Singer Anna");

        Activity contest = AppRunner.start("belsatro://contest/vote-shop-contest");
        View pending = contest.findViewById(R.id.gig_header_pending_votes_button);
        // The pending votes button shows once the contest knows of a pending purchase.
        AppRunner.waitUntil(() -> pending.isShown(), 5_000);
        // The top right button opens the dropdown menu that holds Purchase history.
        Taps.tap(contest.findViewById(R.id.belsatro_toolbar_top_right_button));
        View menu = contest.findViewById(R.id.belsatro_screen_top_right_dropdown_recycler_view);
        Taps.await(menu, "Purchase history");
        Taps.tap(menu, "Purchase history");
        Activity history = AppRunner.nextScreen(10_000);
        Taps.await(root(history), "Complete purchase");
    }

    @Test
    public void pendingPurchasesOfAContestAreEmptyWhenNothingWasBought() throws Exception {
        Activity history = tap(AppRunner.start("belsatro://article/shop-links"), "My purchases");
        Taps.await(root(history), "Vote shop contest");

        AppRunner.idle(500);
        RecyclerView list = history.findViewById(R.id.belsatro_pending_purchase_fragment_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount()); // the contest header alone, no loading row
        // Being out of the loading phase shows the single-row list is final and not still filling.
        assertFalse(((BelsatroScreenActivity) history).isLoadingPhase());
    }

    @Test
    public void purchasesWithoutAContestLeaveTheLoadingPhase() throws Exception {
        // A history link not tied to any contest.
        Activity history = AppRunner.start("belsatro://pending_purchase/all");

        AppRunner.waitUntil(() -> !((BelsatroScreenActivity) history).isLoadingPhase(), 5_000);
    }

    /** 50 votes bought from the vote shop, Play leaving the purchase pending; returns the shop screen. */
    private static Activity buyVotesPending(String orderId, String token) throws Exception {
        Activity shop = tap(AppRunner.start("belsatro://article/shop-links"), "Buy votes");
        Taps.await(root(shop), "50 votes");
        Taps.tap(root(shop), "50 votes");
        // State 4 makes purchase build a pending, unacknowledged purchase for the 50 votes
        // product.
        BillingClient.testNextBuy(purchase(orderId, "votes_50", 4, token));
        Taps.tap(shop.findViewById(R.id.belsatro_purchase_button));
        // Returns without waiting; callers wait for the next screen themselves.
        return shop;
    }
}

/*
 * Runs the shop screens end to end through the billing client's test hooks.
 * BillingClient.testNextBuy sets the answer to the next buy, testRecordPurchase sets a purchase
 * Play already holds, and with neither of them a buy fails as unpaid. Most tests open a shop from
 * the shop-links article through ShopRun.tap, wait for prices, tap a package or item, and then
 * check the content server's record of purchases and votes, or the screen the shop moves on to.
 * The @After hook resets the billing client so one test's queued purchase never carries into the
 * next. The tall screen qualifier gives rows further down a real height, which one check relies
 * on.
 */
package com.belsatro.sdk.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belsatro.sdk.activity.purchase.ShopRun.purchase;
import static com.belsatro.sdk.activity.purchase.ShopRun.root;
import static com.belsatro.sdk.activity.purchase.ShopRun.tap;
import static com.belsatro.sdk.activity.purchase.ShopRun.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.belsatro.sdk.R;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The shop jobs from the start, with the program's own shop manager on the billing stand-in that
 * answers unpaid; only a test's own call on the stand-in makes a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShopJobsTest {

    /**
     * Text of the protected target story; seeing it means access was granted.
     */
    private static final String PREMIUM = "Only for those who bought it.";

    @After
    public void unpaid() {
        // Clears any purchase a test queued or recorded on the billing client.
        BillingClient.testReset();
    }

    @Test
    public void unknownShopTypeEndsOnTheErrorLink() throws Exception {
        // Raffle links to a shop type the app does not handle, and that path must end on the
        // second story.
        Activity shop = tap(AppRunner.start("belsatro://article/shop-links"), "Raffle");

        Taps.await(root(shop), "This is the second story.");
    }

    @Test
    public void voteShopShowsMyVotesAndPackagesAndACancelledBuyBuysNothing() throws Exception {
        Activity shop = tap(AppRunner.start("belsatro://article/shop-links"), "Buy votes");
        Taps.await(root(shop), "1.99 €");
        // Both the prices and the package rows must be loaded before all texts are read at once.
        Taps.await(root(shop), "Premium votes");

        List<String> texts = AppRunner.texts(root(shop));
        assertTrue(texts.toString(), texts.containsAll(List.of("Buy more votes", "Premium votes", "10 votes", "0.10 €/Vote", "0.99 €",
                "50 votes", "0.04 €/Vote | Save 59%")));
        // A height above zero shows the cheapest package row is laid out on screen, not only
        // present in the view tree.
        assertTrue(Taps.find(root(shop), "0.99 €").getHeight() > 0);
        View buy = shop.findViewById(R.id.belsatro_purchase_button);
        Taps.tap(root(shop), "50 votes");
        // Selecting the 50 votes package sets the header's gained-votes count to match.
        assertEquals("50", text(shop, R.id.shop_header_participant_gold_vote_get_count_star));
        // No purchase is queued, so this buy fails; the button becomes enabled again when the
        // attempt ends.
        Taps.tap(buy);
        AppRunner.waitUntil(buy::isEnabled, 5000);

        assertEquals(View.GONE, shop.findViewById(R.id.belsatro_purchase_button_spinner).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.shop_header_participant_gold_vote_count_star).getVisibility());
        assertFalse(shop.isFinishing());
        // The failed buy must leave no purchase for the vote shop on the server.
        assertTrue(AppRunner.server().purchases().stream().noneMatch(p -> p.get("shop_key").getAsString().equals("vote-shop")));
    }

    /** Singer Anna's vote count on the server. */
    private static int annasVotes() {
        String anna = AppRunner.http("GET", "/api/participants/vote-shop-contest-p1", null);
        // Reads vote_count.count from the participant JSON the server returns.
        return com.google.gson.JsonParser.parseString(anna).getAsJsonObject().getAsJsonObject("vote_count").get("count").getAsInt();
    }

    @Test
    public void votesBoughtForAParticipantAreAddedToItsCountAndAnEmptyTokenBuysNothing() throws Exception {
        standin.ContentServer server = AppRunner.server();
        // Both values are taken before buying: the vote count to compare at the end, and the call
        // count so that only calls made from here on are looked for.
        int before = annasVotes(), calls = server.calls().size();
        Activity shop = tap(AppRunner.start("belsatro://article/shop-links"), "Buy votes");
        Taps.await(root(shop), "1.99 €");
        Taps.tap(Taps.find(root(shop), "50 votes"));
        // A purchased state with an empty token: the buy call still reaches the server, but no
        // purchase with an empty token may be recorded there.
        BillingClient.testNextBuy(purchase("GPA.6", "votes_50", 0, ""));
        Taps.tap(shop.findViewById(R.id.belsatro_purchase_button));
        // Waits for the buy-and-consume call of the votes-50 package at or after the saved call
        // count, so only this attempt counts.
        AppRunner.waitUntil(() -> server.calls().lastIndexOf("POST /api/packages/votes-50/buy_and_consume") >= calls, 5000);
        assertTrue(server.purchases().stream().noneMatch(p -> p.get("purchase_token").getAsString().isEmpty()));

        // Second round with a real token, which must add exactly the package's 50 votes, for
        // example 3 before giving 53 after.
        shop = tap(AppRunner.start("belsatro://article/shop-links"), "Buy votes");
        Taps.await(root(shop), "1.99 €");
        Taps.tap(Taps.find(root(shop), "50 votes"));
        BillingClient.testNextBuy(purchase("GPA.7", "votes_50", 0, "token-votes"));
        Taps.tap(shop.findViewById(R.id.belsatro_purchase_button));
        AppRunner.waitUntil(() -> server.purchases().stream().anyMatch(p -> "token-votes".equals(p.get("purchase_token").getAsString())), 5000);
        assertEquals(before + 50, annasVotes());
    }

    @Test
    public void outOfFreeVotesRowGivesTheFreeVoteAndCountsDownItsCooldown() throws Exception {
        // the contest first, as a person comes to vote: its participant list tells each participant's contest
        Taps.await(root(AppRunner.start("belsatro://contest/vote-shop-contest")), "Singer Anna");
        Activity links = AppRunner.start("belsatro://article/shop-links");
        Activity shop = tap(links, "Buy votes");
        // 00:00:00 is the countdown shown while the free vote is still unused, and the green count
        // star is hidden then.
        Taps.await(root(shop), "00:00:00");
        assertEquals(View.GONE, shop.findViewById(R.id.shop_header_participant_green_vote_count_star).getVisibility());

        standin.ContentServer server = AppRunner.server();
        // Spends the free vote; the server must then record a vote for the participant
        // vote-shop-contest-p1.
        Taps.tap(root(shop), "Vote");
        AppRunner.waitUntil(() -> server.votes().stream().anyMatch(v -> "vote-shop-contest-p1".equals(v.get("participant_key").getAsString())), 5000);
        // The shop is opened again from the links screen so it reads the new vote state.
        shop = tap(links, "Buy votes");
        Taps.await(root(shop), "Out of free votes");

        String left = text(shop, R.id.belsatro_shop_out_of_free_votes_cooldown_time_view);
        // The cooldown has just started, so the time left must lie between 00:59:00 and 00:59:59.
        assertTrue(left, left.matches("00:59:[0-5]\\d"));
        assertEquals("1", text(shop, R.id.shop_header_participant_green_vote_count_star));
    }

    @Test
    public void singleItemBoughtWithAPurchaseMovesOnToTheProtectedTarget() throws Exception {
        Activity shop = AppRunner.start("belsatro://shop/item-shop");
        // The button text puts the price on a second line.
        Taps.await(root(shop), "Buy\n0.99 €");
        assertTrue(AppRunner.texts(root(shop)).contains("Buy the premium story once and read it whenever you like."));
        // Queued before the tap so the billing client answers this one buy as purchased with
        // token-item.
        BillingClient.testNextBuy(purchase("GPA.1", "item_story", 0, "token-item"));

        Taps.tap(shop.findViewById(R.id.belsatro_purchase_single_item_button));
        Taps.await(root(shop), PREMIUM);

        // The server's purchase record for that token must name the item-story package.
        JsonObject granted = AppRunner.server().purchases().stream().filter(p -> "token-item".equals(p.get("purchase_token").getAsString())).findFirst().orElse(null);
        assertNotNull(granted);
        assertEquals("item-story", granted.get("package_key").getAsString());
        // bought once: the shop opens the target at once
        Activity again = AppRunner.start("belsatro://shop/item-shop");
        Taps.await(root(again), PREMIUM);
        // On the second visit the buy button's text is absent because the shop moves straight on
        // to the target.
        assertFalse(AppRunner.texts(root(again)).contains("Buy\n0.99 €"));
    }

    @Test
    public void aConsumableSingleItemIsBoughtAgain() throws Exception {
        // Two buys with different tokens on the same tip shop; each one must reach the target.
        for (String token : List.of("token-tip-1", "token-tip-2")) {
            Activity shop = AppRunner.start("belsatro://shop/tip-shop");
            Taps.await(root(shop), "Buy\n0.99 €");
            BillingClient.testNextBuy(purchase("GPA." + token, "tip_small", 0, token));
            Taps.tap(shop.findViewById(R.id.belsatro_purchase_single_item_button));
            Taps.await(root(shop), PREMIUM);
        }
        // Two records show that the consumable item was sold a second time rather than treated as
        // already owned.
        assertEquals(2, AppRunner.server().purchases().stream().filter(p -> "tip-shop".equals(p.get("shop_key").getAsString())).count());
    }

    @Test
    public void singleItemCancelledBuyStaysOnTheShop() throws Exception {
        Activity shop = AppRunner.start("belsatro://shop/item-shop");
        Taps.await(root(shop), "Buy\n0.99 €");

        // Nothing is queued, so the buy fails and a toast reports it.
        Taps.tap(shop.findViewById(R.id.belsatro_purchase_single_item_button));
        AppRunner.waitUntil(() -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // Idle lets any pending navigation run before the texts are read, so staying on the shop
        // is really checked.
        AppRunner.idle(300);
        List<String> texts = AppRunner.texts(root(shop));
        assertTrue(texts.toString(), texts.contains("Buy\n0.99 €") && !texts.contains(PREMIUM));
        // The button is enabled again so the user can try once more.
        assertTrue(shop.findViewById(R.id.belsatro_purchase_single_item_button).isEnabled());
    }

    @Test
    public void subscriptionShopListsTiersAndManageOpensPlay() throws Exception {
        Activity shop = AppRunner.start("belsatro://shop/sub-shop");
        Taps.await(root(shop), "Plus €1.99 / 1 month");

        List<String> texts = AppRunner.texts(root(shop));
        assertTrue(texts.toString(), texts.containsAll(List.of("Subscribe to read every premium story.", "Basic €0.99 / 1 month",
                "€0.99 monthly, save 50%", "Manage subscriptions")));
        // Nothing is recorded on the billing client, so no restore row is offered.
        assertFalse(texts.contains("Restore purchase"));
        Taps.tap(root(shop), "Manage subscriptions");

        // The tap starts a screen whose intent_url is the Play subscriptions page; the
        // application's shadow hands back that intent.
        Intent play = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions", play.getStringExtra("intent_url"));
    }

    @Test
    public void boughtSubscriptionGivesAccessAndMovesOnToItsStory() throws Exception {
        Activity shop = AppRunner.start("belsatro://shop/sub-shop");
        Taps.await(root(shop), "Basic €0.99 / 1 month");
        // ShopRun.purchase writes acknowledged true for state 0, so the JSON text is rewritten to
        // false before a Purchase is built from it.
        String bought = purchase("GPA.5", "sub_basic", 0, "token-sub").getOriginalJson(); // new: not yet acknowledged
        BillingClient.testNextBuy(new com.android.billingclient.api.Purchase(bought.replace("\"acknowledged\":true", "\"acknowledged\":false"), ""));

        // Tapping the tier row itself starts the buy.
        Taps.tap(Taps.find(root(shop), "Basic €0.99 / 1 month"));
        Taps.await(root(shop), PREMIUM);
    }

    @Test
    public void restoreOfAPurchaseTheServerDoesNotKnowBuysAgainAndStaysGated() throws Exception {
        // A subscription Play already holds but the server has no record of, which makes the shop
        // offer Restore purchase.
        BillingClient.testRecordPurchase(BillingClient.ProductType.SUBS, purchase("GPA.2", "sub_basic", 0, "token-unknown"));
        Activity shop = AppRunner.start("belsatro://shop/sub-shop");
        Taps.await(root(shop), "Restore purchase");

        Taps.tap(root(shop), "Restore purchase");
        // The restore ends in the failure toast, since the server does not accept the token and
        // the buy that follows finds nothing queued.
        AppRunner.waitUntil(() -> "Purchase failed".equals(ShadowToast.getTextOfLatestToast()), 5000);

        AppRunner.idle(300);
        assertFalse(AppRunner.texts(root(shop)).contains(PREMIUM));
        // The unknown token must never reach the server's purchases.
        assertTrue(AppRunner.server().purchases().stream().noneMatch(p -> "token-unknown".equals(p.get("purchase_token").getAsString())));
    }
}

/*
 * Exercises the demo app's main screen. It covers bottom bar items swapping the fragment in the
 * main frame, the back order through drawer, bottom bar and closing, and the bottom bar selection
 * surviving a refresh. It also covers drawer items opening content, other apps and custom tabs,
 * the top-right dropdown, and the ellipsis on a long title.
 */
package com.belsatro.sdk.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleContentFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.belsatro.studio.content.BelsatroOtherAppLaunchActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // titles measured as the phone draws them
public class NavigationTest {

    /**
     * Id of the frame whose fragment each test checks.
     */
    private static final int MAIN = R.id.belsatro_screen_main_fragment;

    @Test
    public void bottomBarSwapsTheContentAndBackWalksDrawerBottomBarThenCloses() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) AppRunner.start(null);
        View root = screen.getWindow().getDecorView();
        // the start screen's own default item (Home) beside its bottom bar
        assertEquals("welcome", ContentRun.content(screen, MAIN, ArticleContentFragment.class).articleKey);
        Taps.await(screen.getWindow().getDecorView(), "This is the demo app");
        // A positive width shows the toolbar title was laid out, not only present.
        assertTrue(Taps.find(screen.findViewById(R.id.belsatro_toolbar), "Demo App").getWidth() > 0);

        Taps.tap(root, "Feed");
        ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);

        DrawerLayout drawer = screen.findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.LEFT, false);
        AppRunner.idle(100);
        // The first back closes the drawer and must leave the feed in place.
        screen.onBackPressed();
        ContentRun.frames(screen, () -> !drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(MAIN) instanceof BelsatroFeedFragment);

        // The second back returns to the default bottom bar item instead of leaving.
        screen.onBackPressed();
        ContentRun.content(screen, MAIN, ArticleContentFragment.class);
        assertFalse(screen.isFinishing());

        // Only the third back, from the default item, finishes the screen; the idle gives the
        // finish time to run.
        screen.onBackPressed();
        AppRunner.idle(300);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefreshedScreenKeepsTheChosenBottomBarItemSelectedAndShown() throws Exception {
        BelsatroScreenActivity screen = (BelsatroScreenActivity) AppRunner.start(null);
        View root = screen.getWindow().getDecorView();
        Taps.await(root, "This is the demo app");
        Taps.tap(root, "Feed");
        ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);
        View bar = screen.findViewById(R.id.belsatro_content_activity_bottom_navigation_layout);
        assertTrue(Taps.find(bar, "Feed").isSelected());

        // the screen's data reloaded, as a live update of the screen does
        screen.refreshScreen();
        // One second lets the reload complete before the selection is read.
        AppRunner.idle(1000);
        assertTrue(Taps.find(bar, "Feed").isSelected());
        // Checking Home as well catches both items being selected after the refresh.
        assertFalse(Taps.find(bar, "Home").isSelected());
        ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);
    }

    @Test
    public void aMenuItemOpensInTheHostOnceTheDrawerClosesAndTopRightButtonsFoldIntoADropdown() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) AppRunner.start(null);
        Taps.await(screen.getWindow().getDecorView(), "This is the demo app");

        // the screen's own button and the article's share button: two, so behind the MORE button
        View card = screen.findViewById(R.id.belsatro_screen_top_right_dropdown_card);
        // Tapping inside the wait repeats the tap until the dropdown card is visible, so a tap
        // made too early is not the only attempt.
        AppRunner.waitUntil(() -> { Taps.tap(screen.findViewById(R.id.belsatro_toolbar_top_right_button)); return card.getVisibility() == View.VISIBLE; }, 5_000);
        assertEquals(List.of("Tools", "Share"), AppRunner.texts(card));
        while (ContentRun.started() != null) ;
        Taps.tap(card, "Share");
        Intent share = ContentRun.started();
        // The share opens as a content screen of type share that carries the article's address.
        assertEquals("share", share.getStringExtra("intent_belsatro_content_type"));
        assertEquals("http://127.0.0.1:8765/welcome", share.getStringExtra("intent_share_url"));

        // After the share, a drawer item must still swap the main frame to the feed.
        tapMenuItem(screen, "Feed");
        ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);
    }

    @Test
    public void theMenuItemOfThePageShownLeavesThatPageInSight() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) AppRunner.start(null);
        View root = screen.getWindow().getDecorView();
        Taps.await(root, "This is the demo app");
        Taps.tap(root, "Feed");
        BelsatroFeedFragment feed = ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);

        // the drawer's item for the feed shown by the bottom bar: the feed stays, and in sight
        tapMenuItem(screen, "Feed");
        AppRunner.idle(500);
        // The same instance means tapping the shown page's item did not replace it.
        assertTrue(feed == screen.getSupportFragmentManager().findFragmentById(MAIN));
        // Alpha of exactly 1 shows the frame is fully visible, not faded.
        assertEquals(1f, screen.findViewById(MAIN).getAlpha(), 0f);
    }

    @Test
    public void menuItemsForAnotherAppOrACustomTabOpenThemAsTheirButtonsDoAndCloseTheDrawer() throws Exception {
        AppCompatActivity screen = (AppCompatActivity) AppRunner.start(null);
        Taps.await(screen.getWindow().getDecorView(), "This is the demo app");
        DrawerLayout drawer = screen.findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        while (ContentRun.started() != null) ;
        for (Class<?> opened : List.of(BelsatroOtherAppLaunchActivity.class, BelsatroCCT.class)) {
            drawer.openDrawer(Gravity.LEFT, false);
            AppRunner.idle(300);
            // News tab is expected to open BelsatroCCT, and Other app
            // BelsatroOtherAppLaunchActivity, matching the list order.
            Taps.tap(screen.findViewById(R.id.belsatro_toolbar_layout_menu_layout), opened == BelsatroCCT.class ? "News tab" : "Other app");
            assertEquals(opened.getName(), ContentRun.started().getComponent().getClassName());
            // Each item must also close the drawer before the next pass reopens it.
            ContentRun.frames(screen, () -> !drawer.isDrawerOpen(Gravity.LEFT));
        }
        // The main frame still shows the welcome article, because neither item opens content in
        // it.
        assertTrue(ContentRun.content(screen, MAIN, ArticleContentFragment.class).articleKey.equals("welcome"));
    }

    @Test
    public void aLongCentredTitleEndsInAnEllipsisClearOfTheTopRightButton() throws Exception {
        // The edited app data is served through an override for this test only, and the finally
        // block removes it even when an assert fails.
        JsonObject app = AppRunner.data("apps/demo-app");
        // the content screen's title centred, as an app's own data may have it
        app.getAsJsonArray("screens").get(1).getAsJsonObject().add("toolbar", JsonParser.parseString("{\"title\":\"Harbour Gazette: the Quayside Morning Edition\",\"style\":{\"gravity\":\"center\"}}"));
        AppRunner.server().override("apps/demo-app", app);
        try {
            AppCompatActivity screen = (AppCompatActivity) AppRunner.start("belsatro://article/welcome");
            // Waits for both the title and the article's Share text, so the toolbar has its final
            // buttons.
            Taps.await(screen.getWindow().getDecorView(), texts -> texts.containsAll(List.of("Harbour Gazette: the Quayside Morning Edition", "Share")));
            AppRunner.idle(300);
            TextView title = Taps.find(screen.getWindow().getDecorView(), "Harbour Gazette: the Quayside Morning Edition");
            View button = screen.findViewById(R.id.belsatro_toolbar_top_right_button);
            int[] titleAt = new int[2], buttonAt = new int[2];
            title.getLocationInWindow(titleAt);
            button.getLocationInWindow(buttonAt);
            // One line with an ellipsis means the long title was cut rather than wrapped.
            assertEquals(1, title.getLineCount());
            assertTrue(title.getLayout().getEllipsisCount(0) > 0);
            // The title's right edge must be at or left of the button's left edge, and the message
            // shows both values.
            assertTrue(titleAt[0] + title.getWidth() + " > " + buttonAt[0], titleAt[0] + title.getWidth() <= buttonAt[0]);
        } finally {
            AppRunner.server().override("apps/demo-app", null);
        }
    }

    /** Opens the side menu, taps its item of that text and waits until the drawer has closed. */
    private static void tapMenuItem(AppCompatActivity screen, String text) {
        DrawerLayout drawer = screen.findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        // The idle lets the opened drawer lay out its menu before the tap.
        AppRunner.idle(300);
        Taps.tap(screen.findViewById(R.id.belsatro_toolbar_layout_menu_layout), text);
        ContentRun.frames(screen, () -> !drawer.isDrawerOpen(Gravity.LEFT));
    }
}

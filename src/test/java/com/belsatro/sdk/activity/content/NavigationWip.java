package com.belsatro.sdk.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleContentFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationWip {

    private static final int MAIN = R.id.belsatro_screen_main_fragment;

    @Test
    public void bottomBarSwapsTheContentAndBackWalksDrawerBottomBarThenCloses() throws Exception {
        androidx.appcompat.app.AppCompatActivity screen = (androidx.appcompat.app.AppCompatActivity) AppRunner.start(null);
        View root = screen.getWindow().getDecorView();
        assertEquals("welcome", ContentRun.content(screen, MAIN, ArticleContentFragment.class).articleKey);
        ContentRun.await(screen, "This is the demo app");

        ContentRun.tap(root, "Feed");
        ContentRun.content(screen, MAIN, BelsatroFeedFragment.class);

        DrawerLayout drawer = screen.findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        AppRunner.idle(100);
        screen.onBackPressed();
        ContentRun.frames(screen, () -> !drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(MAIN) instanceof BelsatroFeedFragment);

        screen.onBackPressed();
        ContentRun.content(screen, MAIN, ArticleContentFragment.class);
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        AppRunner.idle(300);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuItemOpensItsContentInTheHostOnceTheDrawerHasClosed() throws Exception {
        androidx.appcompat.app.AppCompatActivity screen = (androidx.appcompat.app.AppCompatActivity) AppRunner.start(null);
        DrawerLayout drawer = screen.findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        AppRunner.idle(300);
        ContentRun.tap(screen.findViewById(R.id.belsatro_toolbar_layout_menu_layout), "Tools");

        ContentRun.frames(screen, () -> !drawer.isDrawerOpen(Gravity.LEFT));
        AppRunner.waitUntil(() -> "tools".equals(ContentRun.content(screen, MAIN, ArticleContentFragment.class).articleKey), 5_000);
        ContentRun.await(screen, "Read the PDF");
    }

    @Test
    public void twoTopRightButtonsFoldIntoADropdownWhoseRowsNavigate() throws Exception {
        androidx.appcompat.app.AppCompatActivity screen = (androidx.appcompat.app.AppCompatActivity) AppRunner.start(null);
        ContentRun.await(screen, "This is the demo app");
        View card = screen.findViewById(R.id.belsatro_screen_top_right_dropdown_card);
        System.out.println("texts " + AppRunner.texts(screen.findViewById(R.id.belsatro_toolbar_view)));
        screen.findViewById(R.id.belsatro_toolbar_top_right_button).performClick();
        AppRunner.idle(500);
        assertEquals(View.VISIBLE, card.getVisibility());
        System.out.println("dropdown " + AppRunner.texts(card));
        ContentRun.tap(card, "Tools");
        Activity tools = ContentRun.top(5_000);
        assertEquals("tools", ContentRun.content(tools, MAIN, ArticleContentFragment.class).articleKey);
    }

    @Test
    public void linkGivenAtStartOpensItsContentAfterTheSplash() throws Exception {
        Activity screen = ContentRun.open("belsatro://article/second");
        assertEquals("second", ContentRun.content(screen, MAIN, ArticleContentFragment.class).articleKey);
        ContentRun.await(screen, "This is the second story.");
    }
}

/*
 * Checks web content opened from the tools article. It covers the in-app web page with its
 * controls, link handling and back order, custom tab and web app launches, and a launcher link
 * that opens a custom tab directly. A browser activity added to the package manager gives http
 * VIEW intents a handler.
 */
package com.belsatro.sdk.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * The address the web screen is expected to load; queries are appended to it for the history
     * entries.
     */
    private static final String PAGE = "http://127.0.0.1:8765/api/articles/second/json";

    @Test
    public void aWebPageOpensWithItsBackForwardRefreshAndBrowserControls() throws Exception {
        // Registers an activity that accepts browsable http VIEW intents, so opening in a browser
        // resolves to it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, view);

        Activity tools = AppRunner.start("belsatro://article/tools");
        Taps.await(tools.getWindow().getDecorView(), "Open the web page");
        Taps.tap(tools.getWindow().getDecorView(), "Open the web page");
        // The web page opens as a new screen, and nextScreen waits up to five seconds for it.
        Activity screen = AppRunner.nextScreen(5_000);
        BelsatroWebFragment web = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, BelsatroWebFragment.class);
        // Waits until the WebView's last load is the page address.
        AppRunner.waitUntil(() -> PAGE.equals(shadowOf(web.getWebView()).getLastLoadedUrl()), 5_000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.web_fragment_controls_bar).getVisibility());

        WebView page = web.getWebView();
        // a link tapped in the page stays in it; a Play Store link leaves it
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PAGE + "?next"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://play.google.com/store/apps/details?id=x"));
        while (ContentRun.started() != null) ;
        // Three history entries give the page somewhere to go back to.
        shadowOf(page).pushEntryToHistory(PAGE);
        shadowOf(page).pushEntryToHistory(PAGE + "?2");
        shadowOf(page).pushEntryToHistory(PAGE + "?3");
        // Called after the history change so the fragment rereads it before its back button is
        // tapped.
        web.checkNavigationState();
        Taps.tap(screen.findViewById(R.id.web_fragment_back_button));
        // The back button calls goBack on the page once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        screen.onBackPressed(); // the page's history comes first in the back order
        assertEquals(2, shadowOf(page).getGoBackInvocations());
        // Back moved within the page, so the screen stays open.
        assertFalse(screen.isFinishing());
        Taps.tap(screen.findViewById(R.id.web_fragment_refresh_button));
        // A short idle between the refresh and the browser button lets the refresh's work run
        // first.
        AppRunner.idle(100);
        Taps.tap(screen.findViewById(R.id.web_fragment_open_in_browser_button));
        Intent opened = ContentRun.started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // startsWith allows the opened address to carry more after the page address.
        assertTrue(opened.getDataString().startsWith(PAGE));
    }

    @Test
    public void aWebLinkSentOutsideOpensACustomTabOrAWebAppForItsUrl() throws Exception {
        Activity tools = AppRunner.start("belsatro://article/tools");
        Taps.await(tools.getWindow().getDecorView(), "Open in a browser tab");
        View root = tools.getWindow().getDecorView();
        while (ContentRun.started() != null) ;

        Taps.tap(root, "Open in a browser tab");
        Intent cct = ContentRun.started();
        assertEquals(BelsatroCCT.class.getName(), cct.getComponent().getClassName());
        assertEquals("https://example.com/news", cct.getStringExtra("intent_url"));
        // Starting the custom tab activity finishes it at once, and the next intent is the VIEW
        // intent it fired.
        assertTrue(org.robolectric.Robolectric.buildActivity(BelsatroCCT.class, cct).setup().get().isFinishing());
        Intent tab = ContentRun.started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://example.com/news"), tab.getData());
        // The session extra marks this VIEW intent as a Custom Tabs intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        Taps.tap(root, "Open as a web app");
        Intent twa = ContentRun.started();
        // The web app link goes to BelsatroTWA with its own address in intent_url.
        assertEquals(BelsatroTWA.class.getName(), twa.getComponent().getClassName());
        assertEquals("https://example.com/app", twa.getStringExtra("intent_url"));
    }

    @Test
    public void aWebLinkForACustomTabGivenToTheLauncherOpensTheTab() throws Exception {
        // The url parameter is percent-encoded, and the activity receives it decoded as
        // intent_url; open_in_browser=cct selects the custom tab.
        Activity cct = AppRunner.start("belsatro://web/?url=https%3A%2F%2Fexample.com%2Fnews&open_in_browser=cct");
        assertTrue(cct instanceof BelsatroCCT);
        assertEquals("https://example.com/news", cct.getIntent().getStringExtra("intent_url"));
    }
}

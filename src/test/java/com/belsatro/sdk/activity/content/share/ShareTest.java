/*
 * Registers one fake messenger app that accepts plain-text ACTION_SEND, then opens the share
 * screen in three ways: from the tools article, from a share link, and from an article's Share
 * button. Each test waits for the share list to hold that one app, taps it, and reads the extra
 * text of the intent the tap launched.
 */
package com.belsatro.sdk.activity.content.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Every test calls this first. Each test expects exactly one entry, so the list size of 1
     * depends on this being the only text/plain receiver registered.
     */
    static void messenger() throws Exception {
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        // The activity is added before its filter because Robolectric's addIntentFilterForActivity
        // throws for a component that is not registered. That is why the method declares throws
        // Exception.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, send);
    }

    @Test
    public void theShareScreenListsTheAppsTakingTextAndHandsTheTextToTheOneTapped() throws Exception {
        messenger();
        Activity tools = AppRunner.start("belsatro://article/tools");
        Taps.await(tools.getWindow().getDecorView(), "Share a greeting");
        Taps.tap(tools.getWindow().getDecorView(), "Share a greeting");
        Activity screen = AppRunner.nextScreen(5_000);
        ContentRun.content(screen, ShareFragmentBelsatro.class);
        ListView list = screen.findViewById(R.id.share_list);
        // The adapter is set asynchronously, so the wait checks both that it exists and that it
        // holds the single messenger entry.
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5_000);

        // Position 0 is the messenger, the only entry, and no item view is needed to fire the
        // click.
        list.performItemClick(null, 0, 0);
        // ContentRun.started gives the intent that the tap launched. It must target the
        // messenger's package and carry the greeting as EXTRA_TEXT.
        Intent shared = ContentRun.started();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.example.messenger", shared.getPackage());
        assertEquals("Hello from the demo app", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShareLinkGivenToTheLauncherSharesItsUrl() throws Exception {
        messenger();
        // The shared text is the link's url parameter, percent-encoded here and expected decoded
        // in the extra text.
        Activity screen = AppRunner.start("belsatro://share/?url=http%3A%2F%2F127.0.0.1%3A8765%2Fwelcome");
        ListView list = ContentRun.content(screen, ShareFragmentBelsatro.class).getView().findViewById(R.id.share_list);
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5_000);
        list.performItemClick(null, 0, 0);
        assertEquals("http://127.0.0.1:8765/welcome", ContentRun.started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anArticlesShareButtonSharesTheAppsWholeWebAddress() throws Exception {
        messenger();
        JsonObject app = AppRunner.data("apps/demo-app");
        // A web_url with a query string checks that the share passes the whole address, including
        // "?from=share&lang=en", and does not trim it.
        app.getAsJsonObject("share_settings").addProperty("web_url", "https://harbour.example/app?from=share&lang=en");
        // This replaces the app data the server returns for apps/demo-app, so the article's Share
        // button reads the modified share_settings.
        AppRunner.server().override("apps/demo-app", app);
        try {
            Activity article = AppRunner.start("belsatro://article/welcome");
            Taps.await(article.getWindow().getDecorView(), "Share");
            Taps.tap(article.getWindow().getDecorView(), "Share");
            ListView list = ContentRun.content(AppRunner.nextScreen(5_000), ShareFragmentBelsatro.class).getView().findViewById(R.id.share_list);
            AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5_000);
            list.performItemClick(null, 0, 0);
            assertEquals("https://harbour.example/app?from=share&lang=en", ContentRun.started().getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Clearing the override in finally restores the server's own app data for later tests,
            // even when an assertion above fails.
            AppRunner.server().override("apps/demo-app", null);
        }
    }
}

/*
 * Checks that the launcher lands on the main screen of demo-app with its expected texts, and that
 * a dictionary without an updated field is requested exactly once during startup.
 */
package com.belsatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheDefaultScreenOfTheServersApp() throws Exception {
        Activity screen = AppRunner.start(null);

        assertEquals(BelsatroScreenActivity.class, screen.getClass());
        // getScreenKey tells which screen the activity shows; the launcher must open the one keyed
        // main.
        assertEquals("main", ((BelsatroScreenActivity) screen).getScreenKey());
        List<String> texts = AppRunner.texts(screen.getWindow().getDecorView());
        // The whole list is the assertion message, so a failure prints every text that was found.
        assertTrue(texts.toString(), texts.containsAll(List.of("Demo App", "Home", "Feed", "Survey")));
    }

    @Test
    public void aDictionaryWithoutAnUpdateTimeIsFetchedOnce() throws Exception {
        com.google.gson.JsonObject app = AppRunner.data("apps/demo-app");
        // Removing updated leaves the served app data with no dictionary update time.
        app.getAsJsonObject("dictionary").remove("updated");
        // override replaces what the server returns for apps/demo-app; the finally block passes
        // null to undo it, so later tests get the original data.
        AppRunner.server().override("apps/demo-app", app);
        try {
            // The call count is taken before the start, so only the requests this start makes are
            // counted below, even if the log already holds earlier calls.
            int calls = AppRunner.server().calls().size();
            Activity screen = AppRunner.start(null);
            AppRunner.idle(3000);

            assertEquals("main", ((BelsatroScreenActivity) screen).getScreenKey());
            List<String> all = AppRunner.server().calls();
            // Exactly one dictionary GET after the start: zero would mean it was never fetched,
            // two or more that it was fetched again.
            assertEquals(1, all.subList(calls, all.size()).stream().filter(c -> c.startsWith("GET /api/dictionaries/")).count());
        } finally {
            AppRunner.server().override("apps/demo-app", null);
        }
    }
}

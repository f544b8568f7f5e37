/*
 * Starts the app three times and counts the POST /ssf/app_open calls on the shared server,
 * checking that the ping is held back by the user_timestamp stored in preferences.
 */
package com.belsatro.studio.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UsagePingTest {

    @Test
    public void theUsagePingIsSentAtMostEveryFifteenMinutes() throws Exception {
        ContentServer server = AppRunner.server();
        // no permission prompt between the starts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Counted before the first start, because the server's log may already hold calls made
        // before this test.
        int before = pings(server);
        AppRunner.start(null);
        AppRunner.idle(500);
        assertEquals(before + 1, pings(server));

        // A second start right after the first must add no ping.
        AppRunner.start(null);
        AppRunner.idle(500);
        assertEquals(before + 1, pings(server));

        // Moving user_timestamp 16 minutes back puts the last ping outside the 15-minute window,
        // so the third start must ping again.
        BelsatroSettings.preferences().storeLong("user_timestamp", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16));
        AppRunner.start(null);
        AppRunner.idle(500);
        assertEquals(before + 2, pings(server));
    }

    private static int pings(ContentServer server) {
        // Counts exact matches only; the method and path are stored as one string in the log.
        return (int) server.calls().stream().filter("POST /ssf/app_open"::equals).count();
    }


}

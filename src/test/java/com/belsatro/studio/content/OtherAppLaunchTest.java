/*
 * Drives BelsatroOtherAppLaunchActivity three ways: by tapping a link in an article, by starting
 * it directly with a key the server does not know, and by starting it with app data that lacks
 * default_nav_item. Each test checks whether the launch screen finishes and whether the server
 * recorded an app open for the key.
 */
package com.belsatro.studio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.android.R;
import com.belsatro.studio.Taps;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherAppLaunchTest {

    @Test
    public void anAppLinkShowsTheOtherAppPostsItsOpeningThenOpensItsDefaultScreen() throws Exception {
        Activity tools = AppRunner.start("belsatro://article/tools");
        Taps.await(tools.getWindow().getDecorView(), "Open the other app");
        Taps.tap(tools.getWindow().getDecorView(), "Open the other app");
        Activity launch = AppRunner.nextScreen(5_000);
        // The tap must open the launch screen first, not the other app directly.
        assertEquals(BelsatroOtherAppLaunchActivity.class, launch.getClass());

        Taps.await(launch.getWindow().getDecorView(), "Other App");
        ImageView image = launch.findViewById(R.id.belsatro_other_app_image);
        // Either drawable type is accepted as the app's image having been set.
        AppRunner.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable || image.getDrawable() instanceof android.graphics.drawable.TransitionDrawable, 5_000);
        standin.ContentServer server = AppRunner.server();
        // appOpens lists the app keys the server saw opened; other-app must be among them within 5
        // s.
        AppRunner.waitUntil(() -> server.appOpens().contains("other-app"), 5_000);

        // After the opening is posted, the launch screen starts the other app's default screen and
        // finishes itself.
        Activity other = AppRunner.nextScreen(5_000);
        assertTrue(launch.isFinishing());
        assertEquals(BelsatroScreenActivity.class, other.getClass());
        // other-main is the screen key expected for the other app's default screen.
        assertEquals("other-main", ((BelsatroScreenActivity) other).getScreenKey());
        Taps.await(other.getWindow().getDecorView(), "This is the second story.");
    }

    @Test
    public void anAppKeyTheServerDoesNotKnowClosesTheLaunchScreen() throws Exception {
        // The app is started first, so the launch activity runs with the app already set up.
        AppRunner.start(null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BelsatroOtherAppLaunchActivity.class)
                .putExtra(BelsatroOtherAppLaunchActivity.APP_KEY, "no-such-app");
        // setup() takes the activity through create, start and resume in one call.
        Activity launch = Robolectric.buildActivity(BelsatroOtherAppLaunchActivity.class, intent).setup().get();
        AppRunner.waitUntil(launch::isFinishing, 5_000);
        // No opening is posted for a key the server does not know.
        assertTrue(AppRunner.server().appOpens().isEmpty());
    }

    @Test
    public void anAppWithNoDefaultScreenClosesTheLaunchScreen() throws Exception {
        AppRunner.start(null);
        JsonObject app = AppRunner.data("apps/other-app");
        // Without default_nav_item, the other app has no default screen to open.
        app.remove("default_nav_item");
        // Undone by the override with null in the finally block, so later tests see the original
        // data.
        AppRunner.server().override("apps/other-app", app);
        try {
            Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BelsatroOtherAppLaunchActivity.class)
                    .putExtra(BelsatroOtherAppLaunchActivity.APP_KEY, "other-app");
            Activity launch = Robolectric.buildActivity(BelsatroOtherAppLaunchActivity.class, intent).setup().get();
            AppRunner.waitUntil(launch::isFinishing, 5_000);
            // Unlike the unknown key, this opening is still posted before the screen closes.
            assertTrue(AppRunner.server().appOpens().contains("other-app"));
        } finally {
            AppRunner.server().override("apps/other-app", null);
        }
    }
}

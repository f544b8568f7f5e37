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
        assertEquals("main", ((BelsatroScreenActivity) screen).getScreenKey());
        List<String> texts = AppRunner.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Demo App", "Home", "Feed", "Survey")));
    }
}

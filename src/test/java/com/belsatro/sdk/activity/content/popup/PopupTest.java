/*
 * Drives the error popup shown for an article key the server does not know. It checks that the
 * popup shows the title and the message, and that Close removes it without finishing the screen. A
 * second test runs the same flow under the Finnish locale to check that the app's dictionary
 * replaces the resource texts.
 */
package com.belsatro.sdk.activity.content.popup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void aKeyTheServerDoesNotKnowEndsInTheErrorPopupOfItsCode() throws Exception {
        Activity screen = AppRunner.start("belsatro://article/nothing-here");
        Taps.await(screen.getWindow().getDecorView(), "Content download failed.");
        Taps.await(screen.getWindow().getDecorView(), "This content does not exist.");
        Taps.tap(screen.getWindow().getDecorView(), "Close");
        // The wait confirms the popup has left the view tree. The next check proves that Close
        // left the activity running, so only the back press below finishes it.
        AppRunner.waitUntil(() -> Taps.find(screen.getWindow().getDecorView(), "This content does not exist.") == null, 3_000);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * The fi qualifier switches the locale. The message and the button come out in Finnish, while
     * the title is still expected in English.
     */
    @Test
    @Config(qualifiers = "fi")
    public void theDictionaryOfTheAppsLanguageReplacesTheResourceTexts() throws Exception {
        Activity screen = AppRunner.start("belsatro://article/nothing-here");
        Taps.await(screen.getWindow().getDecorView(), "Content download failed.");
        Taps.await(screen.getWindow().getDecorView(), "Tätä sisältöä ei ole.");
        Taps.await(screen.getWindow().getDecorView(), "Sulje");
    }
}

/*
 * Robolectric test of the full-screen image opened by an image deep link: it waits for the bitmap
 * and the "Blue image" title, then checks that taps on the image hide and show the bottom title
 * sheet.
 */
package com.belsatro.sdk.activity.content.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelsatroImageFragmentTest {

    @Test
    public void theLargeImageShowsItsTitleSheetThatATapToggles() throws Exception {
        Activity screen = AppRunner.start("belsatro://image/img-blue");
        BelsatroImageFragment image = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, BelsatroImageFragment.class);
        // Waits for a BitmapDrawable, so the check passes only once the image itself is set on the
        // view.
        AppRunner.waitUntil(() -> image.imageView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 10_000);
        Taps.await(screen.getWindow().getDecorView(), "Blue image");
        assertEquals(View.VISIBLE, image.bottomControlLayout.getVisibility());

        // Each tap toggles the sheet: the first hides it (GONE) and the second shows it again
        // (VISIBLE), each within 3 seconds.
        Taps.tap(image.imageView);
        AppRunner.waitUntil(() -> image.bottomControlLayout.getVisibility() == View.GONE, 3_000);
        Taps.tap(image.imageView);
        AppRunner.waitUntil(() -> image.bottomControlLayout.getVisibility() == View.VISIBLE, 3_000);
    }

}

/*
 * Runs the app under Robolectric and checks that the PDF screen gets the server's URL by two
 * routes: tapping "Read the PDF" in the tools article, and opening a pdf link directly. On the
 * tapped route it also checks the cached file byte for byte against the served PDF.
 */
package com.belsatro.sdk.activity.content.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelsatroPdfFragmentTest {

    @Test
    public void aPdfFromTheServersUrlIsRendered() throws Exception {
        Activity tools = AppRunner.start("belsatro://article/tools");
        Taps.await(tools.getWindow().getDecorView(), "Read the PDF");
        Taps.tap(tools.getWindow().getDecorView(), "Read the PDF");
        Activity screen = AppRunner.nextScreen(5_000);
        BelsatroPdfFragment pdf = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, BelsatroPdfFragment.class);
        assertEquals("http://127.0.0.1:8765/api/pdfs/demo", pdf.getArguments().getString("url"));
        // the file the view renders from: the server's PDF, downloaded whole
        java.io.File file = new java.io.File(screen.getCacheDir(), "pdf_" + Integer.toHexString("http://127.0.0.1:8765/api/pdfs/demo".hashCode()) + ".pdf");
        // Waits for two things, because the file can exist before rendering ends: the file must be
        // present and the loading layout must no longer be VISIBLE. The limit is 10 000 ms.
        AppRunner.waitUntil(() -> file.isFile() && screen.findViewById(R.id.belsatro_loading_phase_layout).getVisibility() != android.view.View.VISIBLE, 10_000);
        // The expected bytes come from a path relative to the working directory, so the test only
        // finds the served PDF when run from the project root.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/data/pdfs/demo.pdf").toPath()), java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aPdfLinkGivenToTheLauncherKeepsItsUrl() throws Exception {
        // The url query parameter is percent-encoded in the link, and the assertion below expects
        // the fragment to hold it decoded.
        Activity screen = AppRunner.start("belsatro://pdf/demo?url=http%3A%2F%2F127.0.0.1%3A8765%2Fapi%2Fpdfs%2Fdemo");
        BelsatroPdfFragment pdf = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, BelsatroPdfFragment.class);
        assertEquals("http://127.0.0.1:8765/api/pdfs/demo", pdf.getArguments().getString("url"));
    }
}

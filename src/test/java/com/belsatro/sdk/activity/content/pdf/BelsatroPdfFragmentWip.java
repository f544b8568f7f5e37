package com.belsatro.sdk.activity.content.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.ContentRun;
import com.belsatro.studio.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelsatroPdfFragmentWip {

    @Test
    public void aPdfFromTheServersUrlIsRendered() throws Exception {
        Activity tools = ContentRun.open("belsatro://article/tools");
        ContentRun.await(tools, "Read the PDF");
        ContentRun.tap(tools.getWindow().getDecorView(), "Read the PDF");
        Activity screen = ContentRun.top(5_000);
        BelsatroPdfFragment pdf = ContentRun.content(screen, R.id.belsatro_screen_main_fragment, BelsatroPdfFragment.class);
        assertEquals("http://127.0.0.1:8765/api/pdfs/demo", pdf.getArguments().getString("url"));
        RecyclerView pages = (RecyclerView) pdf.pdfView.getChildAt(0);
        AppRunner.waitUntil(() -> pages.getAdapter() != null, 10_000);
        assertEquals(1, pages.getAdapter().getItemCount());
    }
}

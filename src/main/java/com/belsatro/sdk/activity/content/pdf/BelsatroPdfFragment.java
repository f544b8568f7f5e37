/*
 * Shows a PDF downloaded from the URL passed in the content bundle, using the PdfRendererView
 * library widget. onLayoutCreated binds the view and enters the loading phase; updateContent reads
 * "url", escapes spaces, registers a status callback and starts the download. Both a successful
 * load and an error switch to the content phase, so either outcome ends loading.
 */
package com.belsatro.sdk.activity.content.pdf;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.CTextUtils;
import com.rajat.pdfviewer.HeaderData;
import com.rajat.pdfviewer.PdfRendererView;
import com.rajat.pdfviewer.util.CacheStrategy;

public class BelsatroPdfFragment extends BelsatroContentFragment {
    public static final int INITIAL_PAGE = 0;
    // ui
    public PdfRendererView pdfView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_pdf_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // updateContent dereferences pdfView without a null check, so this binding has to happen
        // before any content update.
        pdfView = findViewById(R.id.pdf_fragment_pdf_view);
        startLoadingPhase();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle bundle) {
        String url = bundle.getString("url");
        // With a missing or empty URL there is nothing to download, so loading ends at once and
        // the view stays empty.
        if (CTextUtils.isEmpty(url)) {
            startContentPhase();
            return;
        }
        // Only spaces are escaped: "my file.pdf" becomes "my%20file.pdf", and other reserved
        // characters pass through unchanged.
        url = url.replace(" ", "%20");

        Lifecycle lifecycle = getLifecycle();
        pdfView.setStatusListener(new PdfRendererView.StatusCallBack() {

            @Override
            public void onPdfLoadStart() {
            }

            @Override
            public void onPdfLoadProgress(int progress, long downloadedBytes, @Nullable Long totalBytes) {
            }

            @Override
            public void onPdfLoadSuccess(@NonNull String absolutePath) {
                i("onPdfLoadSuccess: %s", absolutePath);
                startContentPhase();
            }

            @Override
            public void onError(@NonNull Throwable error) {
                startContentPhase();
            }

            @Override
            public void onPageChanged(int currentPage, int totalPage) {
                d("onPageChanged(%s, %s)", currentPage, totalPage);
            }
        });

        pdfView.initWithUrl(url, new HeaderData(), this, lifecycle, CacheStrategy.MAXIMIZE_PERFORMANCE);
    }
}

// Stand-in for com.rajat.pdfviewer.PdfRendererView of the Android PdfViewer library, which no registry
// here serves: downloads a PDF from a URL into the cache folder and shows its pages in a vertical
// list, each page drawn by android.graphics.pdf.PdfRenderer. The library takes a
// LifecycleCoroutineScope (lifecycle-runtime-ktx, not on the class path); here the download runs on
// its own thread and the scope's owner is passed instead.
package com.rajat.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rajat.pdfviewer.util.CacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PdfRendererView extends FrameLayout {

    public interface StatusCallBack {
        void onPdfLoadStart();

        void onPdfLoadProgress(int progress, long downloadedBytes, @Nullable Long totalBytes);

        void onPdfLoadSuccess(@NonNull String absolutePath);

        void onError(@NonNull Throwable error);

        void onPageChanged(int currentPage, int totalPage);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private StatusCallBack statusListener;
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private int lastPage = -1;

    public PdfRendererView(Context context) {
        this(context, null);
    }

    public PdfRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                notifyPage();
            }
        });
    }

    public void setStatusListener(StatusCallBack statusListener) {
        this.statusListener = statusListener;
    }

    public void initWithUrl(String url, HeaderData headers, LifecycleOwner scopeOwner, Lifecycle lifecycle, CacheStrategy cacheStrategy) {
        lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) closePdfRender();
        });
        if (statusListener != null) statusListener.onPdfLoadStart();
        File file = new File(getContext().getCacheDir(), "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf");
        new Thread(() -> {
            try {
                if (cacheStrategy == CacheStrategy.MINIMIZE_CACHE || !file.exists()) {
                    download(url, headers, file);
                }
                main.post(() -> initWithFile(file));
            } catch (Exception e) {
                main.post(() -> {
                    if (statusListener != null) statusListener.onError(e);
                });
            }
        }, "PdfRendererView").start();
    }

    private void download(String url, HeaderData headers, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (connection.getResponseCode() / 100 != 2) {
            throw new java.io.IOException("PDF download failed: HTTP " + connection.getResponseCode());
        }
        long total = connection.getContentLengthLong();
        File part = new File(file.getPath() + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                final long bytes = done;
                main.post(() -> {
                    if (statusListener != null) {
                        statusListener.onPdfLoadProgress(total > 0 ? (int) (bytes * 100 / total) : -1, bytes, total > 0 ? total : null);
                    }
                });
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) throw new java.io.IOException("Can't save " + file);
    }

    private void initWithFile(File file) {
        try {
            closePdfRender();
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (Exception | LinkageError e) { // a host without the platform's PDF library (pdfium) ends here
            if (statusListener != null) statusListener.onError(e);
            return;
        }
        recyclerView.setAdapter(new PageAdapter());
        if (statusListener != null) statusListener.onPdfLoadSuccess(file.getAbsolutePath());
        notifyPage();
    }

    private void notifyPage() {
        int page = layoutManager.findFirstVisibleItemPosition();
        if (page != RecyclerView.NO_POSITION && page != lastPage && renderer != null && statusListener != null) {
            lastPage = page;
            statusListener.onPageChanged(page + 1, renderer.getPageCount());
        }
    }

    /**
     * This is private here and runs only on ON_DESTROY or before a new file opens, while the
     * library makes closePdfRender public so that hosts can call it themselves.
     */
    private void closePdfRender() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignore) {
            }
            descriptor = null;
        }
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (renderer == null) return;
            try (PdfRenderer.Page page = renderer.openPage(position)) {
                int width = Math.max(recyclerView.getWidth(), page.getWidth());
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ((ImageView) holder.itemView).setImageBitmap(bitmap);
            }
        }

        @Override
        public int getItemCount() {
            return renderer != null ? renderer.getPageCount() : 0;
        }
    }
}

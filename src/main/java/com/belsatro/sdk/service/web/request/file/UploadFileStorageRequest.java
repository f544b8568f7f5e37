/*
 * Uploads a local file with an authenticated PUT to a URL supplied by the caller, forwarding
 * progress to an optional listener. The file, URL and listener are set through fluent setters
 * before the request runs. setupRequest wraps the file in BelsatroProgressRequestBody and passes
 * its percentage callback on to the BelsatroResultListener. Responses are not processed.
 */
package com.belsatro.sdk.service.web.request.file;

import com.google.gson.stream.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

public class UploadFileStorageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private String url;
    private File file;
    /**
     * Optional; progress updates are dropped while it is null.
     */
    private BelsatroResultListener<Float> progressListener;

    public UploadFileStorageRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.setAuthEnabled(true);
    }

    public File getFile() {
        return file;
    }

    public UploadFileStorageRequest setFile(File file) {
        this.file = file;
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The URL is used as given, with no query parameters or user key added.
     */
    public UploadFileStorageRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public UploadFileStorageRequest setProgressListener(BelsatroResultListener<Float> listener) {
        this.progressListener = listener;
        return this;
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        if (file != null) {
            d("Upload file file[%s]", file.getAbsolutePath());
            // The file is read from disk only when OkHttp writes the body, not here.
            final BelsatroProgressRequestBody rb = new BelsatroProgressRequestBody(file, OkCommand.MEDIA_TYPE_FILE);
            rb.setProgressListener(percent -> {
                // The field is checked on each callback, so a listener set after setup still
                // receives the chunks that follow.
                if (progressListener != null) {
                    progressListener.onResult(percent);
                }
            });
            request.url(url)
                    .put(rb)
                    .build();
        } else {
            // Without a file the builder gets no URL or body; only a warning is logged.
            w("Unable to upload file[null]");
        }
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @NonNull JsonReader successResult) {
    }
}

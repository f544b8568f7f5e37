/*
 * Streams a file as an OkHttp request body and reports upload progress as a whole-number
 * percentage after each chunk. contentLength and contentType come straight from the file and the
 * given media type. writeTo reads the file in 2048-byte chunks and writes each one to the sink. It
 * then passes the running percentage to the listener set through setProgressListener.
 */
package com.belsatro.sdk.service.web.request.file;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BelsatroProgressRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;
    ProgressPercentage progressPercentageListener;
    private final File file;
    private final MediaType contentType;

    public BelsatroProgressRequestBody(File file, MediaType contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public long contentLength() {
        // The length is read from the file each time OkHttp asks, not cached.
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    public void setProgressListener(ProgressPercentage progressPercentageListener) {
        this.progressPercentageListener = progressPercentageListener;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // The length is read once before copying and serves as the denominator for every
        // percentage.
        long fileLength = contentLength();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // Copy the file to the sink in chunks, reporting the uploaded percentage after each one
        try(Source source = Okio.source(file); BufferedSource in = Okio.buffer(source)) {
            long uploaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // Long division runs before the float conversion, so the value is truncated. For
                // example, 1500 of 4096 bytes gives 150000/4096 = 36, reported as 36.0.
                float f = (100 * uploaded / fileLength);
                progressPercentageListener.getData(f);
            }
        }
    }

    public interface ProgressPercentage {

        /**
         * Called once per chunk with the percentage written so far.
         */
        void getData(float d);
    }
}

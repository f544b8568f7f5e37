/*
 * Wraps a response body in a Gson JsonReader that reads the stream lazily, as UTF-8. If the
 * Content-Encoding header says gzip (case ignored), the stream is decompressed first. The reader
 * stays open until closeOpenResources closes it together with the response, and OkCommand calls
 * that right after handling. The reader therefore has to be read to the end within
 * handleSuccessResult or handleErrorResult.
 */
package com.belsatro.sdk.service.web.ok;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Attempts to handle the response and wrap it in a JSON reader
 */
public class OkJsonReaderHandler extends OkResponseHandler<JsonReader>{

    private InputStreamReader inputReader;
    private JsonReader reader;
    private Response response;

    @Override
    public void closeOpenResources() {
        // Closes the readers and then the response, and clears the response so a later call does
        // not close it again.
        BelsatroUtil.file().close(inputReader, reader);
        if(response != null) {
            BelsatroUtil.file().close(response);
        }
        response = null;
    }

    @Override
    public JsonReader handleResponse(Response response) {
        try {
            final String encoding = response.header("Content-Encoding");
            ResponseBody body = response.body();
            if(body == null) {
                // Returns null here without storing the response.
                return null;
            }

            if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not valid gzip throws an IOException here.
                GZIPInputStream gzipInputStream = new GZIPInputStream(body.byteStream());
                inputReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
            } else {
                inputReader = new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8);
            }

            reader = new JsonReader(inputReader);
        } catch (IOException e) {
            // On an IOException the reader field is not assigned in this call. The response is
            // still stored below, so closeOpenResources releases it.
            w(e, "Error getting input stream");
        }

        this.response = response;
        return reader;
    }

}

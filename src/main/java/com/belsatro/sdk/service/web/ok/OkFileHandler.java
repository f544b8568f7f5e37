/*
 * Saves a response body to a file chosen at construction. The body is copied in 1024-byte chunks
 * and the file is returned. On an IOException the streams and response are closed, the file is
 * deleted and null is returned. All resources are released inside handleResponse, so
 * closeOpenResources has nothing left to do.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Attempts to handle the response as a file
 */
public class OkFileHandler extends OkResponseHandler<File>{

    private final File file;

    public OkFileHandler(File file){
        this.file = file;
    }

    @Override
    public void closeOpenResources() {

    }

    @Override
    public File handleResponse(Response response) {
        ResponseBody body = response.body();
        InputStream   stream = null;
        InputStream   input  = null;
        OutputStream output = null;
        // With a null body nothing is written and the file is still returned, so it may not exist
        // or may hold older content.
        if(body != null) {
            try {
                final HttpUrl url = response.request().url();
                stream = body.byteStream();
                input = new BufferedInputStream(stream);
                output = new FileOutputStream(file);

                // Fixed 1024-byte buffer; count is the number of bytes actually read, so the last
                // chunk writes only that many.
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                d("[%s]File handled", url);
                output.flush();
            } catch (IOException e) {
                w(e, "Error loading file");
                // The streams are closed before the delete, so the output stream no longer holds
                // the partial file.
                BelsatroUtil.file().close(stream, input, output, response);
                file.delete();
                return null;
            }
        }

        BelsatroUtil.file().close(stream, input, output, response);
        return file;
    }
}

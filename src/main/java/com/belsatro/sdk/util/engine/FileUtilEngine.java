/*
 * File helpers: closing streams, copying content-URI data into local files, finding the app files
 * directory off the UI thread, and logging file sizes. Both copy paths open an InputStream through
 * the ContentResolver and write it in fixed-size buffers to a new File. getFileAndNameFromUri
 * writes into the cache directory under the provider's display name. getLocalImagePath falls back
 * to loadImage, which writes into the image service's directory under a random name. I/O errors
 * are swallowed, so callers must check the returned values for null.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressWarnings("unused")
public class FileUtilEngine {

    private static final String TAG = "FileUtilEngine";

    /**
     * Close given objects safely
     *
     * @param closeables - Objects to close
     */
    public void close(Closeable... closeables ) {
        // Every element is tried even if an earlier one fails. A null element throws
        // NullPointerException, which is caught too, so callers may pass streams that were never
        // opened.
        for ( Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch ( Throwable ignored ) { }
        }
    }

    public void getContextFilesDirPath( BelsatroResultListener<String> callback ) {
        // The path is read on a worker thread and the callback then runs on the UI thread, so
        // callers never get the result synchronously.
        BelsatroWorkService.execute(() -> {
            String filesDirPath = BelsatroSettings.getContext().getFilesDir().getPath();
            BelsatroWorkService.runOnUiThread(() -> callback.onResult(filesDirPath));
        });
    }

    /**
     * Returns the display name and the copied file as a pair. If the query finds no row, both are
     * null. If the row exists but copying fails, the name is set and the file may be null.
     */
    public Pair<String,File> getFileAndNameFromUri(Context context, Uri uri){
        String name = null;
        String [] projection = new String [] {OpenableColumns.DISPLAY_NAME};
        Cursor returnCursor = context.getContentResolver().query(uri, projection, null, null, null);
        File file = null;

        if (returnCursor != null) {
            if (returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = returnCursor.getString(nameIndex);
                returnCursor.close();
                InputStream inStream = null;
                try {
                    File cacheDir = context.getCacheDir();
                    File target = new File(cacheDir, name);
                    // Canonical paths resolve segments such as "..", so a display name that would
                    // point outside the cache directory throws here. The catch below swallows that
                    // exception, leaving file null.
                    if (!target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + name);
                    }
                    inStream = context.getContentResolver().openInputStream(uri);
                    // file is assigned before any bytes are copied, so a read or write failure
                    // after this point still returns the target file, possibly incomplete.
                    file = target;
                    OutputStream outStream = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    int len;
                    if (inStream != null) {
                        while ((len = inStream.read(buf)) != -1) {
                            outStream.write(buf, 0, len);
                        }
                        outStream.flush();
                        outStream.close();
                        inStream.close();
                    }
                } catch (IOException ignored) { }
            }
        }
        // The pair is built even when nothing was found, so callers must null-check both first and
        // second.
        return new Pair<>(name,file);
    }

    /**
     * Try to find an image from local device
     *
     * @param localImagePath - target file path
     * @return local direct file path
     */
    @Nullable
    public String getLocalImagePath(Uri localImagePath){
        // Sanity check
        if (localImagePath == null) return null;

        String path = localImagePath.getPath();
        if (path == null) return null;

        File localFile = new File(path);
        // A path the app can read directly is returned as it is. Otherwise the content is copied
        // through the ContentResolver into a local temp file.
        if (!localFile.canRead()) {
            return loadImage(localImagePath);
        } else {
            QLog.d(TAG, "file[&s] already ready");
            return localFile.getAbsolutePath();
        }
    }

    /**
     * Try to get image from URI
     *
     * @return local direct file path
     */
    @WorkerThread
    private String loadImage( Uri path ) {
        InputStream in = null;
        OutputStream out = null;
        File localFile = null;
        try {
            long start = System.currentTimeMillis();
            in = BelsatroSettings.getContext().getContentResolver().openInputStream(path);
            // A random UUID suffix gives each copy its own name, so repeated loads of the same URI
            // never overwrite one another.
            localFile = new File(BelsatroImageService.getInstance().getImageDirectory(), "temp_" + UUID.randomUUID().toString());
            out = new FileOutputStream(localFile);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            if (in != null){
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            QLog.d(TAG,"[%s]File handled in %sms",path.getPath(),System.currentTimeMillis()-start);
            out.flush();
        } catch (Exception error) {
            QLog.d(error, TAG, "Problem getting image");
        }
        // Streams are closed on both the success and the failure path. close tolerates the nulls
        // left when opening failed.
        close( in, out );

        // localFile is set only after the input stream opens, so an open failure returns null. A
        // failure during the copy still returns the path of a partly written file.
        if ( localFile != null ) return localFile.getAbsolutePath();
        return null;
    }

    /**
     * Walks depth-first and logs children before their parent directory. The size is File.length
     * divided by 1000, so a directory's own entry shows what length reports for the directory, not
     * the total of its contents.
     */
    public void listFileSizes(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    listFileSizes(child);
                }
            }
        }
        QLog.d(TAG,"[%s]size: %skb", file.getAbsolutePath(), file.length() / 1000);
    }
}

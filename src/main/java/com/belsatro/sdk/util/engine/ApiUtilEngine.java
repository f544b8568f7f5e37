/*
 * Builds request URLs by joining a configured base (API domain, vote front server or geo domain
 * resource) with a path through join, then appends query parameters with addUrlParams. It also
 * reads response bodies as text or JSON without throwing, answers a connectivity check off the UI
 * thread, checks e-mail format, and counts retries per key in the shared tries table under a lock.
 * Read failures are logged and become null.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

/**
 * Builds the URLs of the content server (API, cached "X" reads, vote front and geo), reads
 * response bodies and answers small network questions.
 */
public class ApiUtilEngine {
    private static final String TAG = "ApiUtilEngine";
    private static final String EMAIL_PATTERN = "^[\\w+\\-.]+@[\\w\\-]+(\\.[\\w\\-]+)*\\.[A-Za-z]{2,}$";
    /**
     * Try count per key for shouldTryAgain, guarded by synchronizing on itself because
     * SparseIntArray is not thread safe.
     */
    private final SparseIntArray tries = new SparseIntArray();

    public String makeApiUrl(String path) {
        return makeApiUrl(path, null);
    }

    /**
     * The domain is read from the config on each call, so a domain change applies to the next URL
     * built.
     */
    public String makeApiUrl(String path, @Nullable Map<String, String> params) {
        return addUrlParams(join(BelsatroSettings.config().getServerDomain(), path), params);
    }

    public String makeServerXUrl(String path) {
        return makeServerXUrl(path, null);
    }

    /**
     * Cached content reads go to the same domain as the API (it follows the test-server switch).
     */
    public String makeServerXUrl(String path, @Nullable Map<String, String> params) {
        return addUrlParams(join(BelsatroSettings.config().getServerDomain(), path), params);
    }

    /**
     * No query parameters are ever added to vote front URLs.
     */
    public String makePSFUrl(String path) {
        return join(BelsatroSettings.config().getVoteFrontServer(), path);
    }

    public String makeGeoApiUrl(String path, @Nullable Map<String, String> params) {
        // The geo domain comes from a string resource, not from the config, so it does not follow
        // getServerDomain.
        return addUrlParams(join(BelsatroSettings.getContext().getString(R.string.belsatro_geo_api_domain), path), params);
    }

    /**
     * Puts exactly one slash between base and path: "host/" + "/v1" gives "host/v1", "host" + "v1"
     * gives "host/v1", and "host" + "/v1" stays "host/v1". A null part counts as empty, and an
     * empty part leaves the other as is.
     */
    private static String join(String base, String path) {
        if (base == null) base = "";
        if (path == null) path = "";
        if (base.endsWith("/") && path.startsWith("/")) return base + path.substring(1);
        if (!base.isEmpty() && !base.endsWith("/") && !path.isEmpty() && !path.startsWith("/")) return base + "/" + path;
        return base + path;
    }

    /**
     * Appends the parameters to the query the URL already has.
     */
    public String addUrlParams(String url, @Nullable Map<String, String> params) {
        // Null or empty params return the same string untouched, which skips a parse and rebuild.
        if (url == null || params == null || params.isEmpty()) return url;
        return addUrlParams(Uri.parse(url), params).toString();
    }

    public Uri addUrlParams(Uri uri, @Nullable Map<String, String> params) {
        if (uri == null || params == null || params.isEmpty()) return uri;
        Uri.Builder builder = uri.buildUpon();
        // appendQueryParameter encodes each key and value and appends them; a key already present
        // is added again, not replaced. The order follows the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Reads the next JSON object of the reader; null when there is none or it is not valid.
     */
    @Nullable
    public JsonObject readJsonObject(@Nullable JsonReader reader) {
        if (reader == null) return null;
        try {
            // Valid JSON that is not an object, such as an array, makes getAsJsonObject throw
            // IllegalStateException and also ends in null.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            QLog.w(e, TAG, "Unable to read json object");
            return null;
        }
    }

    /**
     * The body as UTF-8 text, gunzipped when the server sent it gzipped; null when unreadable.
     */
    @Nullable
    public String getResponseString(@Nullable Response response) {
        if (response == null) return null;
        ResponseBody body = response.body();
        if (body == null) return null;
        try {
            // OkHttp unzips by itself and drops this header when it asked for gzip, so this branch
            // handles bodies that still carry the header.
            if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                try (BufferedSource source = Okio.buffer(new GzipSource(body.source()))) {
                    return source.readUtf8();
                }
            }
            // string() reads the whole body and closes it. A body can be consumed once, so a
            // second read fails and returns null.
            return body.string();
        } catch (IOException | IllegalStateException e) {
            QLog.w(e, TAG, "Unable to read response body");
            return null;
        }
    }

    /**
     * Answers on the UI thread whether the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public void hasInternetConnection(BelsatroResultListener<Boolean> listener) {
        // The lookup runs on the work service, and the answer is posted back to the UI thread.
        BelsatroWorkService.execute(() -> {
            boolean connected = false;
            try {
                ConnectivityManager manager = (ConnectivityManager) BelsatroSettings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                connected = info != null && info.isConnected();
            } catch (RuntimeException e) {
                QLog.w(e, TAG, "Unable to check connectivity");
            }
            final boolean result = connected;
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(result));
        });
    }

    public boolean isValidServerEmail(String email) {
        return email != null && email.matches(EMAIL_PATTERN);
    }

    /**
     * Counts the tries made for the key; true while fewer than maxTries were made.
     */
    public boolean shouldTryAgain(int key, int maxTries) {
        synchronized (tries) {
            int count = tries.get(key, 0);
            // Example with maxTries 2: the first and second calls return true and store 1 and then
            // 2; the third call finds 2 and returns false. A maxTries of 0 or less always gives
            // false, and this method never lowers a count.
            if (count >= maxTries) return false;
            tries.put(key, count + 1);
            return true;
        }
    }
}

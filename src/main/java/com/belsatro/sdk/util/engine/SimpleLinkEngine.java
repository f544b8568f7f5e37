/*
 * Decides how links are handled. It loads URL intercept rules from a bundled raw JSON array and
 * from the app data's custom data, then turns a matching URI into an OnBelsatroContentClick that
 * blocks it, opens an internal URL, redirects it or opens it on the web. It also classifies URLs
 * as MP4-family video, known video hosts, valid URLs or the undefined navigation marker. For deep
 * links, the caller sets the link and both listeners through the chained setters, then calls
 * processLink. processLink runs a FetchLinkData request and reports either the resolved URL or an
 * error code.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.stream.JsonReader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.link.FetchLinkData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleLinkEngine {

    private static final String TAG = "SimpleLinkEngine";
    private static final String JSON_KEY_WEB_INTERCEPT = "web_intercepts";
    private static final String YOUTUBE_AUTHORITY = "(.+[.])?youtube[.].+";
    private static final String YOUTU_BE_AUTHORITY = "(.+[.])?youtu[.]be+";
    private static final String VIMEO_AUTHORITY = "(.+[.])?vimeo[.].+";
    /**
     * Code passed to the failure listener when processLink runs with no deep link set.
     */
    private static final int CANCEL_ERROR = 456;

    /**
     * Rules are keyed by id, so a rule whose id is already present replaces the earlier one.
     * loadWebIntercepts fills this map and getWebIntercept reads it.
     */
    private final Map<String, WebInterceptData> webInterceptDataMap = new HashMap<>();

    /**
     * Both listeners must be set before processLink is called, because it invokes them directly.
     */
    private BelsatroResultListener<String> onSuccessListener;
    private BelsatroResultListener<Integer> onFailureListener;

    private String deepLink = null;

    private void addWebIntercept(WebInterceptData data) {
        if (data != null) {
            webInterceptDataMap.put(data.getId(), data);
            QLog.d(TAG, "InterceptData: %s", data.getId());
        }
    }

    /**
     * Reads the "web_intercepts" array from app data custom data and parses each element with the
     * shared Gson parser. A JSONException ends the loop, so elements after a bad one are skipped
     * while earlier ones stay added.
     */
    private void loadAppDataIntercepts() {
        BelsatroSDK.getBelsatroAppData().onData(appData -> {
            if (appData != null) {
                JSONObject customData = appData.getCustomData();
                if (customData != null && customData.has(JSON_KEY_WEB_INTERCEPT)) {
                    Gson gsonParser = BelsatroRealm.getGsonParser();
                    try {
                        JSONArray arr = customData.getJSONArray(JSON_KEY_WEB_INTERCEPT);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject json = arr.getJSONObject(i);
                            addWebIntercept(gsonParser.fromJson(json.toString(), WebInterceptData.class));
                        }
                    } catch (JSONException ignored) {
                        QLog.w(ignored, TAG, "Error loading AppData web intercepts");
                    }
                }
            }
        }).getData();
    }

    /**
     * Scans rules in HashMap order, so when several rules match, whichever is iterated first wins.
     * A rule matches if its regex is found anywhere in the full URI string, or if
     * CTextUtils.isContains holds for its scheme against the URI scheme or its host against the
     * URI host. A matching rule with no action is passed over and scanning continues. Returns null
     * for a null URI or when nothing applies.
     */
    public OnBelsatroContentClick getWebIntercept(final Uri uri) {
        if (uri == null) {
            return null;
        }
        WebInterceptData webIntercept;
        for (Map.Entry<String, WebInterceptData> entry : webInterceptDataMap.entrySet()) {
            webIntercept = entry.getValue();
            //MATCHING
            final String uriStr = uri.toString();
            final String hostStr = uri.getHost();
            final String schemeStr = uri.getScheme();

            if (BelsatroUtil.text().isRegexHit(webIntercept.getRegex(), uriStr)
                    || CTextUtils.isContains(webIntercept.getScheme(), schemeStr)
                    || CTextUtils.isContains(webIntercept.getHost(), hostStr)) {
                //MATCH FOUND
                QLog.i(TAG, "WebIntercept[%s] uri[%s]", webIntercept.getId(), uri);

                WebInterceptActionData interceptActionData = webIntercept.getAction();
                if (interceptActionData != null) {
                    if (interceptActionData.isBlackList()) {
                        QLog.w(TAG, "BlackList uri[%s]", uri);
                        // Blacklisted URIs become the undefined-scheme URL, which
                        // isNavigationUndefined recognises.
                        return OnBelsatroContentClick.internalUrl("belsatro://undefined");
                    }
                    final String internal = interceptActionData.getInternalUrl();
                    final String redirect = interceptActionData.getRedirect();
                    // Copies the incoming query parameters so they can be appended to the target
                    // URL. Only hierarchical URIs are read, since Uri.getQueryParameterNames
                    // throws on opaque ones such as mailto:. For a repeated key, getQueryParameter
                    // keeps only the first value.
                    HashMap<String, String> keyParams = new HashMap<>();
                    if (uri.isHierarchical()) {
                        for (String key : uri.getQueryParameterNames()) {
                            keyParams.put(key, uri.getQueryParameter(key));
                        }
                    }

                    final OnBelsatroContentClick builder = new OnBelsatroContentClick();
                    // Precedence is internal URL, then redirect, then the original URI opened as
                    // web. For example, a rule with both internal and redirect set uses only the
                    // internal URL.
                    if (!CTextUtils.isEmpty(internal)) {
                        final String url = BelsatroUtil.api().addUrlParams(internal, keyParams);
                        QLog.d(TAG, "internal url: %s", url);
                        builder.setInternalUrl(url);
                    } else if (!CTextUtils.isEmpty(redirect)) {
                        final String url = BelsatroUtil.api().addUrlParams(redirect, keyParams);
                        QLog.d(TAG, "redirect to: %s", url);
                        builder.setTarget("web");
                        builder.setWebUrl(url);
                    } else {
                        builder.setTarget("web");
                        builder.setWebUrl(uri.toString());
                    }

                    // The browser flag is applied on top of whichever target was chosen above.
                    if (interceptActionData.isOpenInBrowser()) {
                        builder.setOpenInBrowser(true);
                    }

                    return builder;
                }
            }
        }
        return null;
    }

    /**
     * Exclusively only MP4 check.
     *
     * @param url Video URL.
     * @return True if video is MP4, else False.
     */
    public boolean isMP4(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return isMP4(Uri.parse(url));
    }

    /**
     * Method checks if the URL is using a custom undefined scheme in navigation.
     *
     * @param url URL.
     * @return True if URL is undefined scheme, else False.
     */
    public boolean isNavigationUndefined(String url) {
        if (CTextUtils.isEmpty(url)) {
            return false;
        }
        // A plain substring test, so the marker counts anywhere in the string, including the
        // blacklist URL built by getWebIntercept.
        return url.contains("belsatro://undefined");
    }

    /**
     * Check if provided URL is valid. Must have protocol specified.
     *
     * @param url URL.
     * @return True if URL is valid, else False.
     */
    public boolean isValidUrl(String url) {
        if (CTextUtils.isEmpty(url)) {
            return false;
        }
        return URLUtil.isValidUrl(url);
    }

    /**
     * Method support only video content.
     * (YouTube, YouTu.Be, Vimeo, MP4).
     *
     * @param url Url.
     * @return True if video url supported, False otherwise.
     */
    public boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        if (isMP4(uri)) {//.mp4
            return true;
        } else if (!TextUtils.isEmpty(authority)) {
            if (authority.matches(YOUTUBE_AUTHORITY)) {
                return true;
            } else if (authority.matches(YOUTU_BE_AUTHORITY)) {
                return true;
            } else //noinspection RedundantIfStatement
                if (authority.matches(VIMEO_AUTHORITY)) {
                    return true;
                }
        }
        return false;
    }


    /**
     * Clears the map first, so repeated calls replace rules rather than accumulate them. The raw
     * array is streamed one element at a time. Any exception stops reading but keeps rules already
     * added, and the app data rules are still loaded afterwards.
     */
    public void loadWebIntercepts(Context context) {
        webInterceptDataMap.clear();
        InputStream is = null;
        InputStreamReader streamReader = null;
        JsonReader reader = null;

        try {
            final Gson gsonParser = BelsatroRealm.getGsonParser();

            is = context.getResources().openRawResource(R.raw.web_intercepts);
            streamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
            reader = new JsonReader(streamReader);
            reader.beginArray();
            while (reader.hasNext()) {
                final WebInterceptData interceptData = gsonParser.fromJson(reader, WebInterceptData.class);
                addWebIntercept(interceptData);
            }

        } catch (Exception e) {
            QLog.e(e, TAG, "Error loading preinstalled web intercepts");
        } finally {
            // Runs on both success and failure, so the raw resource stream is released even when
            // parsing throws.
            BelsatroUtil.file().close(is, streamReader, reader);
        }

        loadAppDataIntercepts();
    }

    /**
     * Called in case of error in fetch process.
     *
     * @param onFailure Failure result listener. with a integer results that returns cause of fail
     * @return SimpleLinkEngine Object.
     */
    public SimpleLinkEngine onFailureListener(BelsatroResultListener<Integer> onFailure) {
        this.onFailureListener = onFailure;
        return this;
    }

    /**
     * Called on success fetch of deep link url. Where data is the current deep link url.
     *
     * @param onSuccess Success result listener. With a string data returning the outcome of the listener
     * @return SimpleLinkEngine Object.
     */
    public SimpleLinkEngine onSuccessListener(BelsatroResultListener<String> onSuccess) {
        this.onSuccessListener = onSuccess;
        return this;
    }

    /**
     * Fetch url/deep link value by provided deep link.
     */
    public void processLink() {
        // With no deep link, the failure listener receives CANCEL_ERROR (456) and no request is
        // made.
        if(deepLink == null) {
            onFailureListener.onResult(CANCEL_ERROR);
            return;
        }

        FetchLinkData data = new FetchLinkData(deepLink);
        // The success callback reads the resolved URL from the request object once the request
        // completes.
        data.setOnSuccessListener(() -> onSuccessListener.onResult(data.getDeepLinkUrl()));
        data.setOnErrorListener(error -> onFailureListener.onResult(error));
        data.runRequest();
    }

    /**
     * Set deep link url property. Link to open.
     *
     * @param deepLink URL.
     * @return SimpleLinkEngine Object.
     */
    public SimpleLinkEngine setDeepLink(String deepLink) {
        this.deepLink = deepLink;
        return this;
    }

    private boolean isMP4(Uri uri) {
        String path = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(path)) {
            String[] extensions = new String[]{".mp4", ".m4a", ".m4p", ".m4b", ".m4r", ".m4v"};
            for (String extension : extensions) {
                if (path.toLowerCase().trim().endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Turns a link string or an intent Bundle into a content type, a key and a Uri, and keeps a Bundle
 * of intent extras derived from them. Both constructors set type, key and uri, and when the link
 * uses the custom scheme or carries a stored internal url, setupDataFromInternalUri copies the key
 * into the extras each screen type reads. clickFromUrl builds a click object from the same uri,
 * and updateDataFromUrl merges the collected extras into a caller's Bundle. All state is held in
 * the type, key, uri and data fields, which are filled during construction.
 */
package com.belsatro.sdk.util.engine;

import android.net.Uri;
import android.os.Bundle;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;

import java.util.List;

public class LinkEngine extends SimpleLinkEngine {
    private static final String TAG = "LinkEngine";
    private static final String BELSATRO_URL_QUERY_PARAMETER_TYPE = "ctype";
    private static final String BELSATRO_URL_QUERY_PARAMETER_KEY = "ckey";
    private static final String BELSATRO_URL_PREFIX = "belsatro";

    private String type, key;
    private Uri uri;
    /**
     * The Bundle constructor replaces this with the caller's Bundle, so every later write goes
     * into that caller's object.
     */
    private Bundle data = new Bundle();

    public LinkEngine(String url) {
        // An empty url leaves uri, type and key null and data empty, so clickFromUrl returns null
        // and isNavigationUndefined returns true.
        if (!CTextUtils.isEmpty(url)) {
            this.uri = Uri.parse(url);
            if (BELSATRO_URL_PREFIX.equals(uri.getScheme())) {
                type = uri.getAuthority();
                key = uri.getPath();
                // Storing the full link lets the Bundle constructor rebuild the same type, key and
                // uri later.
                data.putString("intent_internal_url", url);
                if (key != null) key = key.replaceFirst("/", "");
                setupDataFromInternalUri();
            } else {
                // Any other scheme takes type and key from the ctype and ckey query parameters,
                // and writes no type-specific extras.
                type = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
                key = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);
            }
            // This runs after setupDataFromInternalUri, so a query parameter whose name matches an
            // extra already written, such as shop_redirect or manage_subscription, replaces it
            // with the parameter's raw first value as a String.
            for (String name : uri.getQueryParameterNames()) {
                data.putString(name, uri.getQueryParameter(name));
            }
        }
        logInit();
    }

    public LinkEngine(Bundle intentData) {
        this.data = intentData;
        // A stored internal url takes priority over the separate type and key extras.
        String internalUrl = intentData.getString("intent_internal_url");
        if (!CTextUtils.isEmpty(internalUrl)) {
            this.uri = Uri.parse(internalUrl);
            type = uri.getAuthority();
            key = uri.getPath();
            if (key != null) key = key.replaceFirst("/", "");
            setupDataFromInternalUri();
        } else {
            type = intentData.getString("intent_belsatro_content_type");
            key = getKeyFromData(intentData);
            this.uri = Uri.parse("belsatro://" + type + "/" + key);
        }
        logInit();
    }

    /**
     * Reads the key from the same per-type extra that setupDataFromInternalUri writes. A missing
     * type or any unlisted type, "altscreen" included, falls back to "intent_belsatro_key".
     */
    private String getKeyFromData(Bundle data) {
        // This reads the type field, so it must run after type is assigned, as in the Bundle
        // constructor.
        if (CTextUtils.isEmpty(type)) {
            QLog.w(TAG, "Unable to get key from DATA, type[null]");
            return data.getString("intent_belsatro_key");
        }
        String key;
        switch (type) {
            case "screen":
                key = data.getString("screen_key", null);
                break;
            case "article":
                key = data.getString("intent_article_key", null);
                break;
            case "image":
                key = data.getString("intent_image_key", null);
                break;
            case "participant":
                key = data.getString("intent_participant_key", null);
                break;
            case "contest":
                key = data.getString("intent_contest_key", null);
                break;
            default:
                key = data.getString("intent_belsatro_key");
                break;
        }
        QLog.d(TAG, "Key from data[%s]", key);
        return key;
    }

    private void logInit() {
        QLog.d(TAG, "type[%s] key[%s] uri[%s]", type, key, uri);
    }

    /**
     * Mirrors the type into its type-specific extra. An empty type returns before anything is
     * written, including "intent_belsatro_content_type".
     */
    private void setupDataFromInternalUri() {
        if (CTextUtils.isEmpty(type)) return; // not an internal Uri!
        // The generic key is written for every non-empty type, before any type-specific extra.
        data.putString("intent_belsatro_key", key);
        String url;
        switch (type) {
            case "screen":
            case "altscreen":
                data.putString("screen_key", key);
                break;
            case "article":
                data.putString("intent_article_key", key);
                break;
            case "image":
            case "upload_image":
                data.putString("intent_image_key", key);
                break;
            case "participant":
            case "edit_contest_participant":
                data.putString("intent_participant_key", key);
                break;
            case "contest":
                List<String> segments;
                if (uri != null) {
                    segments = uri.getPathSegments();
                    if (segments.size() == 3) {
                        if ("participant".equals(segments.get(1))) {
                            String participantKey = segments.get(2);
                            data.putString("intent_participant_key", participantKey);
                        }
                    }
                    // The contest key is the first path segment (c1 in that example), not the key
                    // field "c1/participant/p1".
                    if (!segments.isEmpty()) data.putString("intent_contest_key", segments.get(0));
                }
                break;
            case "shop":
                if (uri != null) {
                    List<String> manageSubscription = uri.getQueryParameters("manage_subscription");
                    String fromSubscription = (manageSubscription != null && !manageSubscription.isEmpty())
                        ? manageSubscription.get(0)
                        : null;

                    // A value already in data, for example from a Bundle passed to the
                    // constructor, is kept. Boolean.parseBoolean is true only for "true" in any
                    // letter case, and false for null.
                    if (!data.containsKey("manage_subscription")) {
                        data.putBoolean("manage_subscription", Boolean.parseBoolean(fromSubscription));
                    }

                    List<String> urls = uri.getQueryParameters("shop_redirect");
                    url = (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
                    // This is null when the link has no shop_redirect parameter.
                    data.putString("shop_redirect", url);
                }
                break;
            case "web":
                List<String> urls;
                if (uri != null) {
                    String inBrowser = uri.getQueryParameter("open_in_browser");
                    // An absent or empty value, or "0", gives false. Any other value, including
                    // "false", gives true.
                    boolean openInBrowser = !CTextUtils.isEmpty(inBrowser) && !"0".equals(inBrowser);
                    data.putBoolean("intent_open_in_browser", openInBrowser);
                    urls = uri.getQueryParameters("url");
                } else {
                    urls = null;
                }
                url = (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
                data.putString("intent_url", url);
                break;
            case "convo":
                data.putString("intent_convo_key", key);
                break;
            case "share":
                String shareUrl = uri != null ? uri.getQueryParameter("url") : null;
                // Without a url parameter, the key itself becomes the share url.
                data.putString("intent_share_url", CTextUtils.isEmpty(shareUrl) ? key : shareUrl);
                break;
            case "browser":
                if (uri != null) {
                    List<String> urls2 = uri.getQueryParameters("url");
                    url = (urls2 != null && !urls2.isEmpty()) ? urls2.get(0) : null;
                    data.putString("intent_url", url);
                }
                // This is set to true even when uri is null and no url was written.
                data.putBoolean("intent_open_in_browser", true);
                break;
            case "consent":
                data.putString("intent_belsatro_key", key);
                break;
        }
        // The content type is written last for every non-empty type, including types not listed
        // above.
        data.putString("intent_belsatro_content_type", type);
    }

    /**
     * Checks sources in this order: both ctype and ckey present, then the belsatro scheme, then a
     * host containing "belsatro.com" with a path like /article/abc. Returns null when uri is null
     * or no type is found.
     */
    public OnBelsatroContentClick clickFromUrl() {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // The ctype and ckey parameters are checked first even on custom-scheme links. If only
        // ctype is present and no later branch replaces it, that query value stands and ckey may
        // be null.
        String ctype = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
        String ckey = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);

        if (!CTextUtils.isEmpty(ctype) && !CTextUtils.isEmpty(ckey)) {
            QLog.d(TAG, "deeplink[%s] ctype[%s] ckey[%s]", uri, ctype, ckey);
        } else if (scheme != null && scheme.equals(BELSATRO_URL_PREFIX)) {
            ctype = uri.getAuthority();
            // On the custom scheme the path still has its leading slash here, and the slash is
            // removed below.
            ckey = uri.getPath();
        } else if (authority != null && authority.contains("belsatro.com")) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() >= 2) {
                ctype = segments.get(0);
                ckey = segments.get(1);
            }
        }

        if (ctype == null) {
            QLog.w(TAG, "Unable to make click from url[%s]", uri);
            return null;
        } else if (ckey != null) {
            ckey = ckey.replaceFirst("/", "");
        }

        OnBelsatroContentClick click = new OnBelsatroContentClick();
        click.setTarget(ctype);
        click.setKey(ckey);
        // The internal url is the full original link, query included.
        click.setInternalUrl(uri.toString());

        switch (ctype) {
            case "screen":
            case "altscreen":
                click.setScreenKey(ckey);
                break;
            case "article":
                click.setArticleKey(ckey);
                break;
            case "web":
                String inBrowser = uri.getQueryParameter("open_in_browser");
                List<String> urls = uri.getQueryParameters("url");
                String webUrl = (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
                // The target is set again to "web", which also covers clicks that arrived through
                // the fallback host path.
                click.setTarget("web").setWebUrl(webUrl).setOpenInBrowser(!CTextUtils.isEmpty(inBrowser) && !"0".equals(inBrowser));
                break;
            case "browser":
                urls = uri.getQueryParameters("url");
                webUrl = (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
                // A "browser" link is reported as target "web" with opening in the browser forced
                // on.
                click.setTarget("web").setWebUrl(webUrl).setOpenInBrowser(true);
                break;
            case "image":
                click.setImageKey(ckey);
                break;
            case "app":
                // The internal url is replaced by a custom-scheme url rebuilt from type and key; a
                // null ckey becomes the text "null".
                click.setInternalUrl("belsatro://" + ctype + "/" + ckey);
                break;
            case "contest":
                // The contest key prefers the first path segment stored by
                // setupDataFromInternalUri over the raw ckey, which may still contain
                // "/participant/p1".
                click.setContestKey(data.getString("intent_contest_key", ckey));
                break;
            default:
                // An unknown type still returns a click with its target, key and internal url set.
                QLog.w(TAG, "Unknown content type[%s] url[%s]", ctype, uri);
        }
        return click;
    }

    public Bundle getData() {
        return data;
    }

    public String getKey() {
        return key;
    }

    public String getQueryParameterValue(String name) {
        // When the name repeats, this returns the first value; it returns null when the parameter
        // is absent.
        return uri != null ? uri.getQueryParameter(name) : null;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean hasQueryParameter(String name) {
        // This is true for a parameter that is present but has an empty value.
        return uri != null && uri.getQueryParameterNames().contains(name);
    }

    public boolean isNavigationUndefined() {
        // A null uri counts as undefined; otherwise the inherited string check decides.
        return uri == null || isNavigationUndefined(uri.toString());
    }

    /**
     * Own extras are copied over same-named keys in the given Bundle, then the per-type key is
     * written last so it wins (for contest/<c>/participant/<p>, the contest <c>). Unlisted types
     * get only "intent_belsatro_key".
     */
    public Bundle updateDataFromUrl(Bundle data) {
        // The engine's own extras replace same-named entries in the given Bundle before the
        // type-specific keys are written.
        data.putAll(this.data);
        if (CTextUtils.isEmpty(type)) return data; // this is not internal type
        data.putString("intent_belsatro_key", key);
        switch (type) {
            case "screen":
            case "altscreen":
                data.putString("screen_key", key);
                break;
            case "article":
                data.putString("intent_article_key", key);
                break;
            case "image":
                data.putString("intent_image_key", key);
                break;
            case "participant":
                data.putString("intent_participant_key", key);
                break;
            case "contest":
                data.putString("intent_contest_key", this.data.getString("intent_contest_key", key));
                break;
            default:
                QLog.w(TAG, "Unknown content type[%s] uri[%s]", type, uri);
                return data;
        }
        return data;
    }
}

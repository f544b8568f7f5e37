/*
 * Sorts embed HTML or a content URL by platform and works out what a web view needs to load it:
 * wrapped embed code, a base URL, a content id and, for Instagram, a rebuilt embed URI.
 * analyzeEmbed and analyzeUrl each clear part of the shared state and then fill the platform, id
 * and related fields. The getters expose those fields, so callers read them after one of the
 * analyze calls. Fields that an analyze call does not set keep their values from earlier calls
 * until reset() clears them.
 */
package com.belsatro.sdk.util.view.web;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebEmbedHelper {

    public static final String ASSETS_DIRECTORY = "file:///android_asset/";

    public static final String BASE_URL_YOUTUBE = "https://www.youtube.com";

    public static final String BASE_URL_TWITTER = "https://twitter.com";

    public static final String BASE_URL_INSTAGRAM = "https://www.instagram.com";

    public static final String BASE_URL_TIKTOK = "https://www.tiktok.com/";

    public static final String BASE_URL_TWITCH = "https://www.twitch.tv";

    public static final String BASE_URL_SPOTIFY = "https://embed-cdn.spotifycdn.com";

    public static class WebPlatform {
        public static final String YOUTUBE = "youtube";
        public static final String TWITTER = "twitter";
        public static final String INSTAGRAM = "instagram";
        public static final String FACEBOOK = "facebook";
        public static final String VIMEO = "vimeo";
        public static final String TIKTOK = "tiktok";
        public static final String TWITCH = "twitch";
        public static final String SPOTIFY = "spotify";
    }

    private static final String TAG = "C-WEmbedHelper";

    /**
     * Minimal page that zeroes all margins and centres its body content with flexbox; analyzeEmbed
     * puts the fragment it wraps in place of the empty body tag.
     */
    private static final String EMPTY_PAGE = "<!DOCTYPE html><html lang=\\\"en\\\">\n" +
            "<head>\n" +
            "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
            "<title>BelsatroWebEmbedView</title>\n" +
            "<style>\n" +
            "\t*{margin: 0;padding: 0;}\n" +
            "\tbody {\n" +
            "       display: flex;\n" +
            "       align-items: center;\n" +
            "       justify-content: center;\n" +
            "     }\n" + "</style>\n" + "</head>\n" +
            "<body></body>\n" +
            "</html>\n";

    /**
     * A WebPlatform key, or null when the input was not recognised.
     */
    private String platform = null;
    private String id = null;
    private String baseUrl = null;
    private Uri uri = null;
    /**
     * URI to load instead of uri. It is set only for Instagram when an id was captured, and each
     * analyze call clears it first.
     */
    private Uri uriOverride = null;
    private String embedCode = null;
    /**
     * Set to true at the start of each analyze call. Only the unrecognised-host branch of
     * analyzeUrl sets it back to false, and reset() leaves it as it is.
     */
    private boolean isLinksOpenedInBrowser = false;

    /**
     * Parses the given base and copies the query parameters of the current uri onto it, so a
     * shared link's query survives in the rebuilt URI. On an exception it logs and stops, leaving
     * uriOverride as last assigned.
     */
    private void buildUriOverride(String uriBase) {
        try {
            uriOverride = Uri.parse(uriBase);
            // Add possible query params to our constructed url
            if (uri != null) {
                Uri.Builder uriBuilder = uriOverride.buildUpon();
                // Names come as a set and getQueryParameter returns the first value, so a key that
                // repeats in the query is copied once, with its first value.
                for (String key : uri.getQueryParameterNames()) {
                    uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
                }
                uriOverride = uriBuilder.build();
            }
            QLog.d(TAG, "Constructed uriOverride: %s", uriOverride.toString());
        }
        catch (Exception e) {
            QLog.w(e, TAG, "Error making Instagram embed Uri");
        }
    }

    /**
     * Returns capture group 1 of the first match anywhere in the text, or an empty string when
     * nothing matches; the pattern is compiled anew on each call.
     */
    private static String extractId(String path, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if(matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
    /**
     * Rejoins path, query and fragment, without scheme or host, so a pattern can span them.
     * Example: path /watch with query v=abc becomes /watch?v=abc, from which the YouTube pattern
     * captures abc.
     */
    private static String extractId(Uri uri, String regex) {
        String extractable = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();
        if(query != null) {
            extractable += "?" + query;
        }
        if(fragment != null) {
            extractable += "#" + fragment;
        }
        return extractId(extractable, regex);
    }


    private void makeInstagramEmbedUri() {
        // An empty id means extractId found no match, so no override is built.
        if(!CTextUtils.isEmpty(id)) {
            buildUriOverride(BASE_URL_INSTAGRAM + "/p/" + id + "/embed/");
        }
    }

    /**
     * Checks run in order and the first marker found wins, so an embed is classed by its class
     * attribute before any host name it also mentions. Each branch sets both platform and baseUrl.
     * data must not be null, since contains is called on it.
     */
    public void analyzeEmbed(String data) {
        uri = null;
        uriOverride = null;
        id = null;
        isLinksOpenedInBrowser = true;
        // Wrap in boilerplate page if data does not include html
        if(!data.contains("<html")) {
            // The width rules, each up to its semicolon, are stripped from the fragment before it
            // goes into the body. The check for an html tag is case-sensitive.
            data = EMPTY_PAGE.replace("<body></body>", "<body>" + data.replaceAll("max-width:[^;]*;","").replaceAll("min-width:[^;]*;","") + "</body>");
        }
        if (data.contains("class=\"instagram-media\"")) {
            platform = WebPlatform.INSTAGRAM;
            baseUrl = BASE_URL_INSTAGRAM;
            // Captures the post code that follows /p/, /reel/ or /tv/ in the permalink attribute;
            // if the attribute is missing the id is empty and no override is built. uri was
            // cleared above, so the override gets no query parameters.
            id = extractId(data, "data-instgrm-permalink=\"https://www.instagram.com(?:/p/|/reel/|/tv/)([A-Za-z0-9_-]+)");
            makeInstagramEmbedUri();
        } else if (data.contains("class=\"twitter-tweet\"")) {
            // Adds a rule before the closing head tag to centre the widget element; when the data
            // was wrapped, the wrapper page supplies that tag.
            data = data.replace("</head>", "<style>twitter-widget {\nmargin:auto;\n}</style></head>");
            platform = WebPlatform.TWITTER;
            baseUrl = BASE_URL_TWITTER;
        } else if (data.contains("class=\"tiktok-embed\"")) {
            platform = WebPlatform.TIKTOK;
            baseUrl = BASE_URL_TIKTOK;
        } else if (data.contains("twitch.tv")) {
            platform = WebPlatform.TWITCH;
            baseUrl = BASE_URL_TWITCH;
        }
        else if (data.contains("spotify.com")) {
            platform = WebPlatform.SPOTIFY;
            // Spotify and Vimeo embeds get no base URL.
            baseUrl = null;
        }
        else if(data.contains("vimeo.com")) {
            // Strip all style elements off the Vimeo embed
            data = data.replaceAll("(?s)<style.*?>.*?</style>","");
            platform = WebPlatform.VIMEO;
            baseUrl = null;
        }
        else {
            // Unrecognised embed code gets the assets directory as base and no platform.
            baseUrl = ASSETS_DIRECTORY;
            platform = null;
        }
        QLog.d(TAG, "embed platform[%s] id[%s]", platform, id);

        this.embedCode = data;
    }

    /**
     * Hosts are matched exactly, so a host without the www prefix (other than youtu.be, fb.watch
     * and vimeo.com) falls to the default branch. An empty url returns before anything changes. An
     * exception is logged and can leave the fields partly updated. baseUrl is never set here.
     */
    public void analyzeUrl(String url) {
        try {
            if(CTextUtils.isEmpty(url)) {
                return;
            }
            uri = Uri.parse(url);
            if(uri == null) {
                return;
            }
            // Clears embed code left by an earlier analyzeEmbed so the getters reflect only this
            // URL.
            embedCode = null;
            uriOverride = null;
            String path = uri.getPath();
            isLinksOpenedInBrowser = true;
            if("www.instagram.com".equals(uri.getHost())) {
                platform = WebPlatform.INSTAGRAM;
                // Matched against the path alone, so the query is ignored.
                id = extractId(path, "(?:/p/|/reel/|/tv/)([A-Za-z0-9_-]+)");
                makeInstagramEmbedUri();
            }
            else if("youtu.be".equals(uri.getHost()) || "www.youtube.com".equals(uri.getHost())) {
                // Full links are matched against path plus query, and the capture stops at the
                // first character that is not a word character or hyphen. Example:
                // /watch?v=abc_1&t=5 gives abc_1.
                platform = WebPlatform.YOUTUBE;
                // Short links carry the id as their path: https://youtu.be/<id>
                id = "youtu.be".equals(uri.getHost()) ? uri.getLastPathSegment()
                        : extractId(uri, "(?:\\/watch\\?v=|\\/embed\\/|\\/v\\/)([\\w\\-]+)");
            }
            else if("www.facebook.com".equals(uri.getHost())) {
                // Captures the word characters that follow the first matching segment keyword.
                platform = WebPlatform.FACEBOOK;
                //For urls in the form of: https://www.facebook.com/groupName/videos/<id> or https://www.facebook.com/groupName/photos/<id>
                id = extractId(path, "\\/(?:posts|photos|videos|activity|story|permalink\\.php\\?story_fbid|video\\.php)\\/(\\w+)");
            }
            else if("fb.watch".equals(uri.getHost())) {
                platform = WebPlatform.FACEBOOK;
                // For shortened URLs: https://fb.watch/<id>/
                id = uri.getLastPathSegment();
            }
            else if("vimeo.com".equals(uri.getHost())) {
                platform = WebPlatform.VIMEO;
                // Only a path that ends in digits yields an id: /channels/x/123 gives 123, while
                // /123/ gives an empty string.
                id = extractId(path, "\\/([0-9]+)$");
            }
            else {
                // Unknown hosts clear platform and id and keep links inside the view; uri stays
                // set to the parsed value.
                isLinksOpenedInBrowser = false;
                platform = null;
                id = null;
            }
        }
        catch (Exception e) {
            QLog.w(e, TAG, "Error trying to identify platform and ID for url: %s", url);
        }

        QLog.d(TAG, "uri[%s] platform[%s] id[%s]", uri, platform, id);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEmbedCode() {
        return embedCode;
    }

    /**
     * The id of the content, if one was extracted from the analyzed url or embed code
     */
    public String getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getUriOverride() {
        return uriOverride;
    }
    @Nullable
    public String getWebPlatform() {
        return platform;
    }

    public boolean isLinksOpenedInBrowser() {
        return isLinksOpenedInBrowser;
    }

    /**
     * Clears every analysis result except isLinksOpenedInBrowser, which keeps its last value.
     */
    public void reset() {
        platform = null;
        id = null;
        baseUrl = null;
        uri = null;
        uriOverride = null;
        embedCode = null;
    }
}

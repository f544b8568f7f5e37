/*
 * Tracks the one piece of content last put into a web view, a url or an embed string, so callers
 * can skip reloading what is already shown. Only one is held at a time, so a url set after an
 * embed counts as a change even if it matches the url before.
 */
package com.belsatro.sdk.util.view.web;

import android.text.TextUtils;

/**
 * Remembers what a web view has loaded: the setters return false when the content is unchanged.
 */
public class WebViewCache {
    private String loadedUrl;
    private String loadedEmbed;

    public boolean setLoadedUrl(String url) {
        // TextUtils.equals counts two nulls as equal, so setting null on an empty cache returns
        // false.
        if (TextUtils.equals(loadedUrl, url)) {
            return false;
        }
        loadedUrl = url;
        loadedEmbed = null;
        return true;
    }

    public boolean setLoadedEmbed(String embed) {
        if (TextUtils.equals(loadedEmbed, embed)) {
            return false;
        }
        loadedEmbed = embed;
        loadedUrl = null;
        return true;
    }

    public void clear() {
        loadedUrl = null;
        loadedEmbed = null;
    }
}

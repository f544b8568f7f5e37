/*
 * Holds one Gson-mapped action: two flags, one read under each of the names open-in-browser and
 * black-list, plus internal URL and redirect strings, each filled from the JSON key in its
 * SerializedName. Expose keeps every field in play for Gson builders that skip unmarked fields.
 * Keys absent from the JSON leave the flags false and the strings null.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptActionData {
    @SerializedName("is_open_in_browser")
    @Expose
    private boolean isOpenInBrowser;

    @SerializedName("is_black_list")
    @Expose
    private boolean isBlackList;

    @SerializedName("internal_url")
    @Expose
    private String internalUrl;

    @SerializedName("redirect")
    @Expose
    private String redirect;

    public String getInternalUrl() {
        return internalUrl;
    }

    public String getRedirect() {
        return redirect;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public boolean isOpenInBrowser() {
        return isOpenInBrowser;
    }

    public void setBlackList(boolean blackList) {
        isBlackList = blackList;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        isOpenInBrowser = openInBrowser;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }
}

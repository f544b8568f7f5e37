/*
 * Stores four JSON-mapped flags as a Realm object nested in web content, read from the keys
 * is_back, is_forward, is_refresh and is_open_in_browser. Each flag has a plain getter and setter,
 * and a flag missing from the JSON stays at the Java default of false.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class BelsatroWebControls extends RealmObject {

    @Expose
    @SerializedName("is_back")
    private boolean isBack;

    @Expose
    @SerializedName("is_forward")
    private boolean isForward;

    @Expose
    @SerializedName("is_refresh")
    private boolean isRefresh;

    @Expose
    @SerializedName("is_open_in_browser")
    private boolean isOpenInBrowser;

    /**
     * Realm needs a public no-argument constructor to create instances. This one sets no fields.
     */
    public BelsatroWebControls() {
        super();
    }


    //************************
    // Getters
    //************************

    public boolean isBack() {
        return isBack;
    }

    public boolean isForward() {
        return isForward;
    }

    public boolean isOpenInBrowser() {
        return isOpenInBrowser;
    }

    public boolean isRefresh() {
        return isRefresh;
    }


    //************************
    // Setters
    //************************

    public void setIsBack(boolean back) {
        // The setter names keep the Is prefix of their fields, while the getters drop it.
        isBack = back;
    }

    public void setIsForward(boolean forward) {
        isForward = forward;
    }

    public void setIsOpenInBrowser(boolean openInBrowser) {
        isOpenInBrowser = openInBrowser;
    }

    public void setIsRefresh(boolean refresh) {
        isRefresh = refresh;
    }
}

/*
 * Realm-persisted model pairing a primary navigation entry with a fallback navigation entry and a
 * version string. Gson maps all three from the navi, fallback and version JSON keys.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Alternative nav and fallback
 */
public class BelsatroAltAndroidNaviData extends RealmObject {

    @Expose @SerializedName("navi")
    private BelsatroNavigationData navi;

    /**
     * The field is spelled fallBack, but its accessors are getFallback and setFallback; the JSON
     * key comes from the annotation, not from either spelling.
     */
    @Expose @SerializedName("fallback")
    private BelsatroNavigationData fallBack;

    @Expose @SerializedName("version")
    private String version;

    public BelsatroNavigationData getFallback() {
        return fallBack;
    }

    public BelsatroNavigationData getNavi() {
        return navi;
    }

    public String getVersion() {
        return version;
    }

    public void setFallback(BelsatroNavigationData fallback) {
        this.fallBack = fallback;
    }

    public void setNavi(BelsatroNavigationData navi) {
        this.navi = navi;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

package com.belsatro.sdk.db.realm.model.app;

import annotations.JsonField;
import annotations.JsonFieldName;

import io.realm.RealmObject;

/**
 * Alternative nav and fallback
 */
public class BelsatroAltAndroidNaviData extends RealmObject {

    @JsonField @JsonFieldName("navi")
    private BelsatroNavigationData navi;

    /**
     * The JSON key is "fallback" but the field is fallBack. The annotation, not the field name,
     * sets the mapping.
     */
    @JsonField @JsonFieldName("fallback")
    private BelsatroNavigationData fallBack;

    @JsonField @JsonFieldName("version")
    private String version;

    /**
     * Returns what was read from "fallback", or null if it was never set.
     */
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

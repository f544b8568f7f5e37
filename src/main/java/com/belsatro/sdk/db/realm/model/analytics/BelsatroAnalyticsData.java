package com.belsatro.sdk.db.realm.model.analytics;

import annotations.JsonField;
import annotations.JsonFieldName;

import io.realm.RealmObject;

public class BelsatroAnalyticsData extends RealmObject {

    /**
     * Stored as the raw "utm" string from JSON. Nothing here parses or splits it.
     */
    @JsonField @JsonFieldName("utm")
    private String utm;

    public String getUtm() {
        return utm;
    }

    public void setUtm(String utm) {
        this.utm = utm;
    }
}

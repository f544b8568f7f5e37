package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/**
 * A survey.
 */
public class BelsatroSurveyData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("fields")
    private RealmList<ArticleFieldData> fields;

    @Expose
    @SerializedName("settings")
    private BelsatroSurveySettingsData settings;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public Date getUpdated() {
        return updated;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public BelsatroSurveySettingsData getSettings() {
        return settings;
    }

    public static BelsatroSurveyData getSurvey(Realm realm, String key) {
        if (key == null) return null;
        return RealmQueryHelper.findFirstByField(realm, BelsatroSurveyData.class, "key", key);
    }
}

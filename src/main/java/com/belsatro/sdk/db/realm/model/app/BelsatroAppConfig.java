/*
 * Realm-persisted app-wide configuration holding an app-wide topic, nested cloud settings and
 * three feature flags. Gson fills each of them from the snake_case JSON key in its annotation.
 * Values are only stored and returned here; nothing in this class acts on them.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.feed.TopicData;

import io.realm.RealmObject;

public class BelsatroAppConfig extends RealmObject {
    @Expose @SerializedName("app_wide_topic")
    private TopicData appWideTopic;

    @Expose @SerializedName("cloud_settings")
    private CloudSettings cloudSettings;

    /**
     * Primitive boolean, so a payload that omits the key leaves it false rather than null; the
     * same holds for the two flags below.
     */
    @Expose @SerializedName("is_contest_firebase_connection")
    private boolean isContestFirebaseConnection;

    @Expose @SerializedName("is_data_service_enabled")
    private boolean isDataServiceEnabled;

    @Expose @SerializedName("is_login_required_at_startup")
    private boolean isLoginRequiredAtStartup;

    public TopicData getAppWideTopic() {
        return appWideTopic;
    }

    public CloudSettings getCloudSettings() {
        return cloudSettings;
    }

    public boolean isContestFirebaseConnection() {
        return isContestFirebaseConnection;
    }

    public boolean isDataServiceEnabled() {
        return isDataServiceEnabled;
    }

    public boolean isLoginRequiredAtStartup() {
        return isLoginRequiredAtStartup;
    }

    public void setAppWideTopic(TopicData appWideTopic) {
        this.appWideTopic = appWideTopic;
    }

    public void setCloudSettings(CloudSettings cloudSettings) {
        this.cloudSettings = cloudSettings;
    }

    /**
     * Setters for the is-prefixed fields drop the prefix from their names, while the getters above
     * keep it.
     */
    public void setContestFirebaseConnection(boolean contestFirebaseConnection) {
        isContestFirebaseConnection = contestFirebaseConnection;
    }

    public void setDataServiceEnabled(boolean dataServiceEnabled) {
        isDataServiceEnabled = dataServiceEnabled;
    }

    public void setLoginRequiredAtStartup(boolean loginRequiredAtStartup) {
        isLoginRequiredAtStartup = loginRequiredAtStartup;
    }
}

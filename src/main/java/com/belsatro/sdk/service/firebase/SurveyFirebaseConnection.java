/*
 * Listens under "surveys/<surveyKey>" and refetches the survey when the pushed "updated_firebase"
 * time is newer than the stored survey's update time. A fetch is skipped only when both times
 * exist and the Firebase time is not later. A missing value on either side therefore triggers a
 * fetch. A successful fetch calls onUpdate, which posts the registered listener to the UI thread.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.survey.FetchSurvey;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.Map;

/**
 * Listen firebase for survey updates
 */
public class SurveyFirebaseConnection  extends FirebaseConnection {

    private static final String SURVEY_PATH = "surveys/";

    private final String surveyKey;

    /**
     * Set up survey connection.
     *
     * @param key survey key
     * @return survey connection
     */
    public static SurveyFirebaseConnection init(String key) { return new SurveyFirebaseConnection(key); }

    private SurveyFirebaseConnection(String key) {
        this.surveyKey = key;
    }

    @Override
    public String getPath() {
        return SURVEY_PATH + surveyKey;
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> dataMap) {
        Date firebaseUpdate = FirebaseUtil.getFirebaseUpdateTimestamp(dataMap);
        Date internalUpdate = getInternalUpdate();

        // For example, Firebase 12:00 with local 12:00 skips, and Firebase 12:01 fetches. With no
        // Firebase time the fetch still runs, and it is passed a null date.
        boolean isUpToDate = (firebaseUpdate != null && internalUpdate != null && !firebaseUpdate.after(internalUpdate));
        if (isUpToDate) {
            // firebaseUpdate cannot be null here, because isUpToDate requires it, so formatting it
            // for the log is always given a date.
            QLog.d(getTag(), "No need to update firebase timestamp[%s]", BelsatroUtil.time().timeServerFormat(firebaseUpdate));
            return;
        }
        QLog.d(getTag(), "update Survey firebase timestamp[%s]", firebaseUpdate);
        fetchSurvey(firebaseUpdate);
    }

    /**
     * Returns the stored survey's update time, or null when no survey with this key is stored.
     */
    private Date getInternalUpdate() {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroSurveyData survey = BelsatroSurveyData.getSurvey(realm, surveyKey);
            if (survey != null) {
                return survey.getUpdated();
            }
            return null;
        }).getData();
    }

    private void fetchSurvey(Date date) {
        new FetchSurvey(surveyKey, date).setOnSuccessListener(this::onUpdate).runRequest();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
    }
}

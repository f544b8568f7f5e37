/*
 * Downloads one survey by key and stores it in Realm. The constructors fix the timestamp once, so
 * a default is computed at construction, not when the request runs. setupRequest sends that
 * timestamp as a query parameter next to "mini=true" on a server URL built from the survey key. On
 * success the whole response is parsed into a BelsatroSurveyData and written in a synchronous
 * transaction; errors are ignored.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("ALL")
public class FetchSurvey extends BaseBelsatroRequest<JsonReader, Response> {

    private final String surveyKey;
    private final Date timestamp;

    /**
     * With no timestamp the fetch falls back to BelsatroUtil.time().getDateNowLastMinute().
     * Passing null therefore behaves the same as the one-argument constructor.
     */
    public FetchSurvey(String key, Date timestamp) {
        // The request name embeds the key, for example FetchSurvey[abc] for key abc, so requests
        // for different surveys get different names.
        super(StringConcat.concat("FetchSurvey[", key, "]"),
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler());

        this.surveyKey = key;
        if(timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
        // This fetch runs without auth, unlike PostSurveyAnswers in the same package.
        setAuthEnabled(false);
    }

    public FetchSurvey(String key){
        this(key, null);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        Map<String, String> params = new HashMap<>();
        params.put("mini", "true");

        //Add timestamp
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String api = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_survey, surveyKey), params);
        request.url(api).get();
    }

    @Override public void handleSuccessResult(int code, JsonReader result) {
        if(result == null) return;
        // copyToRealmOrUpdate inserts the survey or replaces the stored object with the same
        // primary key. A null parse result leaves the database untouched.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroSurveyData data = BelsatroRealm.getGsonParser().fromJson(result, BelsatroSurveyData.class);
            if(data != null){
                realm.copyToRealmOrUpdate(data);
            }
        }).runTransactionSync();
    }

    @Override public void handleErrorResult(int code, Response result) {
    }

}

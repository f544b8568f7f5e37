/*
 * Downloads the translations of one dictionary for one language and replaces that language's rows
 * in Realm. The constructor fixes the timestamp. setupRequest sends it with platform=android on a
 * server URL built from the dictionary key and language. handleSuccessResult streams the response
 * and collects every element of the top-level "translations" array. Only after parsing ends does
 * it open a synchronous transaction that deletes and rewrites the language's data.
 */
package com.belsatro.sdk.service.web.request.translations;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.translations.BelsatroTranslationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("ALL")
public class FetchTranslations extends BaseBelsatroRequest<JsonReader, Response> {

    private static final String PLATFORM_QUERY_PARAM = "platform";
    private static final String PLATFORM = "android";

    private final String dictionaryKey;
    private final Date timestamp;
    private final String language;

    public FetchTranslations(String dictionaryKey, String language, Date timestamp) {
        // The name embeds the dictionary key, for example FetchTranslations[main]; the language is
        // not part of it.
        super(StringConcat.concat("FetchTranslations[", dictionaryKey, "]"),
                new OkJsonReaderHandler(),
                new OkSimpleResponseHandler());

        this.dictionaryKey = dictionaryKey;
        this.language = language;
        // A null timestamp falls back to BelsatroUtil.time().getDateNowLastMinute(), the same as
        // in FetchSurvey.
        if(timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder request) {
        Map<String, String> params = new HashMap<>();

        //Add timestamp
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        //Add platform
        params.put(PLATFORM_QUERY_PARAM, PLATFORM);

        String api = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_translations, dictionaryKey, language), params);
        request.url(api).get();
    }

    @Override public void handleSuccessResult(int code, JsonReader result) {
        if(result == null) return;

        final List<BelsatroTranslationData> translations = new ArrayList<>();
        Gson parser = BelsatroRealm.getGsonParser();
        try {
            // Streaming parses each array element straight into a BelsatroTranslationData. Other
            // top-level keys, for example a "meta" object, are skipped without being built.
            result.beginObject();
            while (result.hasNext()) {
                String name = result.nextName();
                if (name.equals("translations")) {
                    result.beginArray();
                    while (result.hasNext()) {
                        translations.add(parser.fromJson(result, BelsatroTranslationData.class));
                    }
                } else {
                    d("Skipping[%s]", name);
                    result.skipValue();
                }
            }
            result.endArray();
        } catch (Exception e) {
            w(e, "Problem storing event details");
            return;
        }

        // Delete existing language data and add new
        BelsatroRealmHelper.transaction(realm -> {
            // The delete filters on language only, so rows of every dictionary in that language
            // are removed. A successful parse with an empty array leaves that language with no
            // rows.
            realm.where(BelsatroTranslationData.class).equalTo("language", language).findAll().deleteAllFromRealm();
            realm.copyToRealmOrUpdate(translations);
        }).runTransactionSync();
    }

    @Override public void handleErrorResult(int code, Response result) {
    }

}

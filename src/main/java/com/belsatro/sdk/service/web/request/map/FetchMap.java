/*
 * Fetches a map by key as of a given time and stores the parsed map in Realm. The constructor
 * falls back to the current time at minute precision when no time is given. setupRequest sends
 * that time as "timestamp" and sets a URL only when a map key exists. handleSuccessResult parses
 * the full response first and then writes the result in a synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.map;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;

public class FetchMap extends BaseBelsatroRequest<JsonReader, okhttp3.Response> {

    private final String mapKey;
    private final Date timeStamp;

    public FetchMap(String mapKey, Date time) {
        super(StringConcat.concat("FetchMap[", mapKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = mapKey;
        // With no time given, the request asks for the map as of getDateNowLastMinute().
        if (time == null) {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timeStamp = time;
        }
    }

    @Override
    public void handleErrorResult(int i, okhttp3.Response response) { }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        HashMap<String, String> prams = new HashMap<>();

        // With a null key no URL is set on the builder; only a warning is logged.
        if (mapKey != null) {
            prams.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));
            final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_map, mapKey), prams);
            d("Url: %s", url);
            requestBuilder.url(url).get();
        } else {
            w("Unable to fetch Map");
        }
    }

    @Override
    public void handleSuccessResult(int i, JsonReader mapsResponse) {
        if (mapsResponse == null) return;
        // The stream is parsed completely before the transaction opens, so the write transaction
        // only has to store the finished object.
        final BelsatroMapData parsedMap = BelsatroMapData.read(mapsResponse);

        BelsatroRealmHelper.transaction(realm -> {
            // A null parse result leaves the transaction empty, and any stored map stays
            // unchanged.
            if (parsedMap != null) {
                realm.copyToRealmOrUpdate(parsedMap);
            }
        }).runTransactionSync();
    }

}

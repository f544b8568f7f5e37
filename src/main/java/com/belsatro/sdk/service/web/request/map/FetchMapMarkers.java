/*
 * Fetches one page of markers for a map and stores them in Realm. currentKey is the page key sent
 * as "next"; when it is empty, the request is for the first page. The response's "map_markers"
 * array is read with Gson, and "next_page_key" is kept for getNextPageKey, so a caller can build
 * the next request from it. When saving a non-empty first page, the map's stored markers are
 * deleted first, so a full re-fetch replaces them; later pages add to or update what is stored.
 */
package com.belsatro.sdk.service.web.request.map;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public class FetchMapMarkers extends BaseBelsatroRequest<JsonReader, okhttp3.Response> {

    private final String mapKey;
    private final String currentKey;
    private final Date timeStamp;
    private String nextPageKey;

    public FetchMapMarkers(String mapKey, String currentKey) {
        // Passing null for the time makes the other constructor use the current time at minute
        // precision.
        this(mapKey, currentKey, null);
    }

    public FetchMapMarkers(String mapKey, String currentKey, Date time) {
        super(StringConcat.concat("FetchMarkers[", mapKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.mapKey = mapKey;
        this.currentKey = currentKey;
        if (time == null) {
            this.timeStamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timeStamp = time;
        }
    }

    /**
     * Returns null until a successful response has contained "next_page_key", and also when that
     * key was absent on the last page.
     */
    public String getNextPageKey() {
        if (nextPageKey != null) {
            return nextPageKey;
        }
        return null;
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        w("map setup request");
        HashMap<String, String> prams = new HashMap<>();
        // A null key sends no "next" parameter; an empty key is still sent, but at save time it is
        // treated as a first page, the same as null.
        if (currentKey != null) {
            prams.put("next", currentKey);
        }
        // The timestamp is sent on every page, so all pages built from the same Date ask for the
        // same moment.
        prams.put("timestamp", BelsatroUtil.time().timeServerFormat(timeStamp));
        final String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_markers, mapKey), prams);
        requestBuilder.url(url).get();
    }

    @Override
    public void handleErrorResult(int i, okhttp3.Response response) {
        d("Error Marker: %s", response.toString());
    }

    @Override
    public void handleSuccessResult(int i, JsonReader markersData) {
        if (markersData == null) return;
        List<BelsatroMapMarkerData> markers = null;
        try {
            markersData.beginObject();

            while (markersData.hasNext()) {
                String name = markersData.nextName();
                switch (name) {
                    case "map_markers":
                        // Gson consumes the whole "map_markers" array straight from the stream
                        // with Realm's configured parser, leaving the reader at the next member.
                        markers = BelsatroRealm.getGsonParser().fromJson(markersData, new TypeToken<List<BelsatroMapMarkerData>>() {}.getType());
                        break;
                    case "page_key":
                        // The page key must be consumed to move the reader forward even though it
                        // is only logged.
                        String currentToken = markersData.nextString();
                        QLog.d(TAG, "currentToken: %s", currentToken);
                        break;
                    case "next_page_key":
                        nextPageKey = markersData.nextString();
                        QLog.d(TAG, "NextToken: %s", nextPageKey);
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        markersData.skipValue();
                }
            }
        } catch (IOException e) {
            // After a read error, any markers already parsed are still saved below.
            QLog.w(e, TAG, "Problem storing MapMarkers data");
        }
        // If markers were read, save them; a first page replaces the map's stored markers.
        final List<BelsatroMapMarkerData> saveMarkersList = markers;

        BelsatroRealmHelper.transaction(realm -> {
            // An empty or missing page leaves the stored markers untouched, even when it is a
            // first page.
            if (saveMarkersList != null && !saveMarkersList.isEmpty()) {
                if (CTextUtils.isEmpty(currentKey)){
                    // Deletes every stored marker whose mapKey matches this request before the new
                    // page is written.
                    realm.where(BelsatroMapMarkerData.class).equalTo("mapKey", mapKey).findAll().deleteAllFromRealm();
                }
                if (!saveMarkersList.isEmpty()) {
                    realm.copyToRealmOrUpdate(saveMarkersList);
                }
            }
        }).runTransactionSync();
    }
}

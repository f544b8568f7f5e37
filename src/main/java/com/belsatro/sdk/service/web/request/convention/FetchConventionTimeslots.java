/*
 * Fetches the timeslots of one convention one page per instance and mirrors them into Realm. The
 * first page is requested with no nextToken. Each later page passes the token that the previous
 * page left in getNextNextToken, which is only filled once handleSuccessResult has run. Parsing
 * walks the top-level JSON object by hand and tags every slot with the convention key. The write
 * then purges old slots on the first page only and upserts the new ones, so paging through from
 * the start replaces the stored set for that convention.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmQuery;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class FetchConventionTimeslots extends BaseBelsatroRequest<JsonReader, Response> {
    /**
     * Set only while parsing a successful response, and it stays null when the payload has no
     * next_page_key.
     */
    private String nextNextToken;
    private final String conventionKey;
    private final String nextToken;
    private final Date timestamp;

    public FetchConventionTimeslots(String conventionKey, String nextToken) {
        this(conventionKey, nextToken, null);
    }

    public FetchConventionTimeslots(String conventionKey, String nextToken, Date timestamp) {
        super(StringConcat.concat("FetchTimeslots[", conventionKey + ":" + nextToken, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.conventionKey = conventionKey;
        this.nextToken = nextToken;

        // With no timestamp given, getDateNowLastMinute supplies one. It is fixed here and
        // formatted into the timestamp query parameter.
        if (timestamp == null) {
            timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }

        this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    public String getNextNextToken() {
        return nextNextToken;
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) { }

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        // Leaving out the next parameter requests the first page.
        if (nextToken != null) {
            params.put("next", nextToken);
        }

        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_convention_timeslots, conventionKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        if (data == null) return;

        List<BelsatroTimeSlotData> timeslotList = null;

        // A parse failure is logged, and then nothing is written or purged.
        try {
            data.beginObject();
            while (data.hasNext()) {
                final String name = data.nextName();
                QLog.d(TAG, "contest reader.nextName[%s]", name);
                switch (name) {
                    case "timeslots":
                        final Type listType = new TypeToken<List<BelsatroTimeSlotData>>() {
                        }.getType();
                        // Gson reads the array straight from the stream. Each slot then gets
                        // conventionKey, because the purge query below selects slots by that
                        // field.
                        timeslotList = BelsatroRealm.getGsonParser().fromJson(data, listType);
                        for (BelsatroTimeSlotData slot : timeslotList) {
                            slot.setConventionKey(conventionKey);
                        }
                        break;
                    case "next_page_key":
                        // nextString expects a string here; a JSON null or another type throws and
                        // lands in the catch, so nothing is written.
                        nextNextToken = data.nextString();
                        QLog.d(TAG, "NextToken: %s", nextNextToken);
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        // Unknown keys are skipped so the reader stays positioned on the next
                        // name.
                        data.skipValue();
                        break;
                }
            }
        } catch (Exception e) {
            QLog.w(e, TAG, "Problem storing timeslot data");
            return;
        }

        // Copied to an effectively final local so the transaction lambda can capture it.
        List<BelsatroTimeSlotData> finalContestList = timeslotList;

        BelsatroRealmHelper.transaction(realm -> {
            // A null or empty nextToken marks the first page. Later pages only add, so slots from
            // earlier pages of the same run are kept.
            if (CTextUtils.isEmpty(nextToken)) {
                // First page of the fetch, purge the old timeslots of this convention
                final RealmQuery<BelsatroTimeSlotData> old = realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", conventionKey);
                old.findAll().deleteAllFromRealm();
            }

            // If the response had no timeslots key or an empty list, the first page has still
            // cleared this convention's slots, leaving none stored.
            if (finalContestList != null && ! finalContestList.isEmpty()) {
                realm.copyToRealmOrUpdate(finalContestList);
            }
        }).runTransactionSync();
    }
}

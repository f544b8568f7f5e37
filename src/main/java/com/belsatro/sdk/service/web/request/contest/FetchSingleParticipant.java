/*
 * Fetches one participant by key and upserts it into Realm, attaching the VoteCountData stored
 * under the same key. The JSON is parsed before the transaction opens, so a null result skips the
 * transaction entirely; a failed request only logs an error.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleParticipant extends BaseBelsatroRequest<JsonReader, Response> {

    private final String participantKey;
    private final Date timestamp;

    public FetchSingleParticipant(String participantKey, Date timestamp) {
        super("FetchSingleParticipant[" + participantKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.participantKey = participantKey;
        // A null timestamp takes getDateNowLastMinute at construction, so repeated builds of this
        // request send the same value.
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        // Duplicate runs are skipped while one is ongoing, and auth is turned off for this
        // request.
        setAuthEnabled(false);
    }


    @Override
    public void setupRequest(Request.Builder reqB) {

        HashMap<String, String> params = new HashMap<>();

        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_single_participant, participantKey), params);
        reqB.url(url).get();
    }

    @Override
    public void handleErrorResult(int i, Response response) {
        e("Fetch of participant %s failed!", participantKey);
    }

    @Override
    public void handleSuccessResult(int i, JsonReader reader) {
        if (reader == null)
            return;
        // Unlike the list fetch, neither a contest key nor an internal update time is set on the
        // parsed participant here.
        BelsatroParticipantData part = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
        if (part == null) return;
        BelsatroRealmHelper.transaction(realm -> {
            // Looks up by the key passed to the constructor, not by the parsed participant's key;
            // when no row exists, the link is set to null.
            VoteCountData vcd = realm.where(VoteCountData.class).equalTo("key", participantKey).findFirst();
            part.setVoteCountData(vcd);
            realm.copyToRealmOrUpdate(part);
            d("Participant text is " + part.getTitle());
            d("Participant running_number is " + part.getRunningNumber());
        }).runTransactionSync();
    }
}

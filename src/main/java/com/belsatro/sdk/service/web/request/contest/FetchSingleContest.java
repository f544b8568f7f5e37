/*
 * Fetches one contest by key with a timestamp parameter and upserts it into Realm, keeping the
 * link to its stored VoteCountData. Parsing and storing both happen inside one synchronous
 * transaction.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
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

public class FetchSingleContest extends BaseBelsatroRequest<JsonReader, Response> {
    private final String contestKey;
    private final Date timestamp;

    public FetchSingleContest(String contestKey) {
        // The other constructor replaces a null timestamp with getDateNowLastMinute at
        // construction time.
        this(contestKey, null);
    }

    public FetchSingleContest(String contestKey, Date timestamp) {
        super("FetchSingleContest[" + contestKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestKey = contestKey;
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int i, Response reader) {

    }

    @Override
    public void setupRequest(Request.Builder reqB) {
        HashMap<String, String> params = new HashMap<>();

        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        reqB.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_basic_get_single_contest, contestKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int i, JsonReader reader) {
        // A null reader leaves nothing to parse, so the transaction is skipped.
        if (reader == null) return;
        BelsatroRealmHelper.transaction(realm -> {
            // Parsing happens inside the transaction lambda, so the stream is read only when the
            // transaction runs.
            BelsatroContestData contest = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroContestData.class);
            if (contest != null) {
                // Vote counts are looked up by the contest key, the key under which contest-wide
                // totals are stored as VoteCountData, and attached before the upsert; with no
                // stored row, the contest is stored as Gson built it.
                VoteCountData contestVC = realm.where(VoteCountData.class).equalTo("key", contest.getKey()).findFirst();
                if (contestVC != null) {
                    contest.setVoteCountData(realm.copyToRealmOrUpdate(contestVC));
                }
                realm.copyToRealmOrUpdate(contest);
            }
        }).runTransactionSync();
    }
}

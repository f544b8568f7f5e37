/*
 * Fetches vote totals for a contest and its participants and writes them to VoteCountData rows in
 * Realm. handleSuccessResult first streams the JSON into the instance maps and totals. A
 * synchronous transaction then merges those values with the rows already stored for the contest.
 * The contest-wide totals are kept in a row whose key is the contest key itself, beside one row
 * per participant key. The fields hold the parsed values of a response and are not reset between
 * calls.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class FetchContestVoteCounts extends BaseBelsatroRequest<JsonReader, Response> {

    private final String contestKey;
    /**
     * Filled from the top-level count and unique_voter_count; each stays 0 when its key is absent.
     */
    private long contestTotalVotes = 0;
    private long contestTotalvoterCount = 0;
    private final Map<String, Long> voteCountMap = new HashMap<>();
    private final Map<String, Long> uniqueVoterMap = new HashMap<>();
    /**
     * Combines the stored rows with the updated ones, so every row of the contest is written back
     * in one copy at the end.
     */
    private final Map<String, VoteCountData> voteCountDataMap = new HashMap<>();


    public FetchContestVoteCounts(String contestKey) {
        super("FetchContestVoteCounts[" + contestKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestKey = contestKey;
        // Lets the base class skip a new run while one for the same request is still ongoing.
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void handleErrorResult(int i, Response reader) {

    }

    @Override
    public void setupRequest(Request.Builder reqB) {
        HashMap<String, String> params = new HashMap<>();

        // Each build takes a fresh timestamp, unlike the other fetches here, which fix it at
        // construction.
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(BelsatroUtil.time().getDateNowLastMinute()));

        reqB.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_get_participant_vote_counts, contestKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int i, JsonReader reader) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Expected shape, e.g.
                // {"count":10,"unique_voter_count":4,"participants":{"p1":{"count":7,"unique_voter_count":3}}}.
                switch (reader.nextName()) {
                    case "count":
                        contestTotalVotes = reader.nextLong();
                        break;
                    case "participants":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String participantKey = reader.nextName();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "count" -> voteCountMap.put(participantKey, reader.nextLong());
                                    case "unique_voter_count" -> uniqueVoterMap.put(participantKey, reader.nextLong());
                                    default -> reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endObject();
                        break;

                    case "unique_voter_count":
                        contestTotalvoterCount = reader.nextLong();
                        break;
                    default:
                        reader.skipValue();
                }
            }
        } catch (IOException e) {
            QLog.w(e, TAG, "Error loading vote counts");
        }
        BelsatroRealmHelper.transaction(realm -> {
            RealmResults<VoteCountData> vcdList = realm.where(VoteCountData.class).equalTo("contestKey", contestKey).findAll();
            for (VoteCountData vcd : vcdList) {
                voteCountDataMap.put(vcd.getKey(), vcd);
            }
            // Only keys with a count are updated; a participant listed with just
            // unique_voter_count is not touched. In the example, p1 gets a total of 7 and a unique
            // count of 3.
            for (String key : voteCountMap.keySet()) {
                VoteCountData vcd = voteCountDataMap.get(key);
                if (vcd == null)
                    vcd = VoteCountData.create(key, contestKey);
                Long count = voteCountMap.get(key);
                if (count != null)
                    vcd.setTotalVoteCount(count);
                Long uniqueCount = uniqueVoterMap.get(key);
                if (uniqueCount != null)
                    vcd.setUniqueVoterCount(uniqueCount);
                vcd.setInternalUpdateTime(new Date());
                d("participant[%s] votes: %d", key, vcd.getTotalVoteCount());
                voteCountDataMap.put(key, vcd);
            }
            // The contest row is looked up in the same map because it uses contestKey as both its
            // key and its contest key; in the example it gets a total of 10.
            VoteCountData contestCount = voteCountDataMap.get(contestKey);
            if (contestCount == null) {
                contestCount = VoteCountData.create(contestKey, contestKey);
            }
            contestCount.setInternalUpdateTime(new Date());
            contestCount.setTotalVoteCount(contestTotalVotes);
            // A zero or missing contest-wide unique count keeps the value already stored.
            if (contestTotalvoterCount > 0) {
                contestCount.setUniqueVoterCount(contestTotalvoterCount);
            }
            realm.copyToRealmOrUpdate(contestCount);
            // Rows absent from the response are written back unchanged, so stored counts are never
            // cleared here.
            realm.copyToRealmOrUpdate(voteCountDataMap.values());
        }).runTransactionSync();
    }
}

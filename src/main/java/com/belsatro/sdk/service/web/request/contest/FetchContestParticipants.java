/*
 * Loads one page of a contest's participant list from the server and stores it in Realm.
 * setupRequest builds a GET with the order, the paging token and a timestamp fixed at
 * construction. handleSuccessResult streams the JSON into a list and records the server's next
 * page key in settings. Then, in one synchronous transaction, it replaces or extends the stored
 * participants and links each one to its VoteCountData. createNextPageRequest chains pages by
 * carrying the contest key and order forward with a new token, and a failed request clears the
 * stored next token for the contest.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.NextPageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;

public class FetchContestParticipants extends BaseBelsatroRequest<JsonReader, Response> implements NextPageRequest {

    private final String contestKey;
    private final ParticipantOrder order;
    private final String nextToken;
    /**
     * Set while parsing a successful response; it stays null when the body has no next_page_key.
     */
    private String nextPageKey;
    private final Date timestamp;

    public FetchContestParticipants(String contestKey, String nextPageToken, ParticipantOrder order, Date timestamp) {
        super("FetchParticipants[" + contestKey + "]next[" + nextPageToken + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestKey = contestKey;
        this.nextToken = nextPageToken;
        this.order = order;
        // The timestamp is fixed here, so every build of this request sends the same value; a null
        // argument takes getDateNowLastMinute at construction time.
        if (timestamp == null) {
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        // The check runs after super, so a null key has already gone into the request name before
        // the constructor throws.
        if (contestKey == null) {
            throw new IllegalStateException("Contest key is null");
        }
        // Turns off auth for this request in the base class; the other public fetches here do the
        // same.
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int i, Response reader) {

    }

    @Override
    public void internalOnError(int statusCode, Response response) {
        // Any failed page clears the token to null, so settings then hold no next page for this
        // contest.
        BelsatroSettings.config().setListNextToken(contestKey, null);
    }

    @Override
    public void setupRequest(Request.Builder reqB) {
        HashMap<String, String> params = new HashMap<>();
        // CONTEST_PARTICIPATION_TIME and a null order send no order parameter, while PARTICIPATED,
        // whose api string is the same, sends order=participated.
        if (order != null && order != ParticipantOrder.CONTEST_PARTICIPATION_TIME) {
            params.put("order", order.apiString);
        }
        if (nextToken != null)
            params.put("next", nextToken);

        // Sent on every page, the first one included.
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_basic_get_contest_participants, contestKey), params);
        d("%s produced this url: %s for contest with key of  %s", TAG, url, contestKey);
        reqB.url(url).get();
    }

    @Override
    public void handleSuccessResult(int i, JsonReader reader) {
        if (reader == null) return;
        List<BelsatroParticipantData> participants = new ArrayList<>();
        Gson gson = BelsatroRealm.getGsonParser();
        try {
            // Expected shape: an object with a participants array and an optional next_page_key
            // string; any other key is skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "participants":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Gson reads each element straight from the stream. The contest key
                            // and update time are set here because the whole list is stored only
                            // after parsing finishes.
                            BelsatroParticipantData part = gson.fromJson(reader, BelsatroParticipantData.class);
                            part.setContestKey(contestKey);
                            part.setInternalUpdateTime(new Date());
                            participants.add(part);
                            d("Participant: %s", part.getTitle());

                        }
                        reader.endArray();
                        break;
                    case "next_page_key":
                        nextPageKey = reader.nextString();
                        d("Next key: %s", nextPageKey);
                        break;
                    default:
                        d("Skipping[%s]: ", name);
                        reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            w(e, "Problem storing event details");
            return;
        }
        // Runs only when parsing succeeded. A missing "next_page_key" stores null, which
        // marks the list as complete.
        BelsatroSettings.config().setListNextToken(contestKey, nextPageKey);
        BelsatroRealmHelper.transaction(realm -> {
            // The first page replaces the stored participants of this contest
            if (CTextUtils.isEmpty(nextToken)) {
                // Later pages skip this delete, so rows from earlier pages stay and only rows with
                // matching keys are overwritten.
                RealmResults<BelsatroParticipantData> oldParts = realm.where(BelsatroParticipantData.class).equalTo("contestKey", contestKey).findAll();
                oldParts.deleteAllFromRealm();
            }

            BelsatroContestData contest = BelsatroContestData.getContest(realm, contestKey);
            if (contest != null)
                d("contest with key of %s has null contest config", contest.getKey());
            HashMap<String, VoteCountData> vcdMap = new HashMap<>();
            // Vote counts come from Realm, not from the response, and are matched by participant
            // key; a participant with no stored count gets null.
            RealmResults<VoteCountData> vcdList = realm.where(VoteCountData.class).equalTo("contestKey", contestKey).findAll();
            for (VoteCountData vcd : vcdList) {
                vcdMap.put(vcd.getKey(), vcd);
            }
            boolean randomizeRunningNumbers = contest != null && contest.getContestConfig().isRandomized();
            Random randy = new Random();
            for (BelsatroParticipantData part : participants) {
                // Randomized contests get a random negative running number
                if (randomizeRunningNumbers && part.getRunningNumber() >= 0) {
                    // Only parts with a running number of zero or more are redrawn, so a negative
                    // number from the server is kept. nextInt covers the whole int range, so the
                    // largest draw 2147483647 becomes -2147483647.
                    int randomRunningNumber = randy.nextInt();
                    // Zero becomes -1 and positives are negated, e.g. 42 becomes -42, so the value
                    // is never zero or positive.
                    if (randomRunningNumber == 0) {
                        randomRunningNumber--;
                    } else if (randomRunningNumber > 0) {
                        randomRunningNumber = 0 - randomRunningNumber;
                    }
                    d("randomRunningNumber: %d", randomRunningNumber);
                    part.setRunningNumber(randomRunningNumber);
                }

                part.setVoteCountData(vcdMap.get(part.getKey()));
            }
            // Realm's copyToRealmOrUpdate inserts new participants and overwrites stored ones with
            // the same primary key.
            realm.copyToRealmOrUpdate(participants);
        }).runTransactionSync();
    }

    @Override
    public BaseBelsatroRequest<?, ?> createNextPageRequest(String nextToken) {
        // Passing a null timestamp gives the next page a fresh timestamp instead of this page's.
        return new FetchContestParticipants(contestKey, nextToken, order, null);
    }

    @Override
    public String getNextPageKey() {
        return nextPageKey;
    }

    /**
     * Several constants share an api string, e.g. MOST_VOTED, HIGHEST_RATED and MY_HIGHEST_RATED
     * all send vote_count, so the server receives the same order for them.
     */
    public enum ParticipantOrder {
        MOST_VOTED("vote_count"),
        CONTEST_PARTICIPATION_TIME("participated"),
        RUNNING_NUMBER("running_number"),
        HIGHEST_RATED("vote_count"),
        MY_HIGHEST_RATED("vote_count"),
        PARTICIPATED("participated"),
        ;

        public final String apiString;

        ParticipantOrder(String apiString) {
            this.apiString = apiString;
        }
    }
}

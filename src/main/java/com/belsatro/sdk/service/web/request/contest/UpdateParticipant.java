/*
 * Sends the edited title and story of one participant entry as a multipart form POST, and on
 * success stores the participant record from the response locally. setupRequest builds the call
 * from the three constructor fields. handleSuccessResult parses the response and writes it in one
 * synchronous Realm transaction keyed by participantKey, keeping the vote count and contest link
 * already stored for that key. The error handler does nothing, so a failed update leaves the local
 * record as it was.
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

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Date;

public class UpdateParticipant extends BaseBelsatroRequest<JsonReader, Response> {
    private final String participantKey;
    private final String imageTitle;
    private final String imageText;

    public UpdateParticipant(String participantKey, String imageTitle, String imageText) {
        // The request tag embeds the participant key, so requests for different participants get
        // distinct tags.
        super("UpdateParticipant" + "[" + participantKey + "]", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.participantKey = participantKey;

        this.imageTitle = imageTitle;
        this.imageText = imageText;
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) {}

    @Override
    public void setupRequest(Request.Builder builder) {
        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);

        // Each value is passed through optString both for the debug log and for the form part;
        // "title" carries imageTitle and "story" carries imageText.
        d("Title: %s", BelsatroUtil.text().optString(imageTitle));
        requestBody.addFormDataPart("title", BelsatroUtil.text().optString(imageTitle));
        d("Text: %s", BelsatroUtil.text().optString(imageText));
        requestBody.addFormDataPart("story", BelsatroUtil.text().optString(imageText));

        builder.post(requestBody.build());
        // The endpoint path comes from a string resource formatted with the participant key, then
        // turned into the full URL by makeApiUrl.
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_participant, participantKey)));
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader data) {
        // A null reader leaves the local record unchanged.
        if (data == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            // The reader is consumed inside the transaction lambda; a null parse result skips the
            // write entirely.
            BelsatroParticipantData contest = BelsatroRealm.getGsonParser().fromJson(data, BelsatroParticipantData.class);

            if (contest != null) {
                // Re-links the locally stored vote count and contest with the same key before the
                // upsert, because copyToRealmOrUpdate overwrites every field with the parsed values.
                VoteCountData contestPoll = realm.where(VoteCountData.class)
                        .equalTo("key", participantKey).findFirst();
                contest.setVoteCountData(contestPoll);
                BelsatroParticipantData stored = realm.where(BelsatroParticipantData.class)
                        .equalTo("key", participantKey).findFirst();
                // contestKey is copied only when a participant with this key is already stored; a
                // new record keeps whatever the parse produced.
                if (stored != null) contest.setContestKey(stored.getContestKey());
                // Stamps the local write time on the record before the upsert.
                contest.setInternalUpdateTime(new Date());
                realm.copyToRealmOrUpdate(contest);
            }
        }).runTransactionSync();
    }
}

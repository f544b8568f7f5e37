/*
 * Submits a participation in a contest as a multipart form POST and stores the participant
 * returned by the server in Realm under the contest key. The constructor passes no request name to
 * the base class.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import java.util.Date;

public class ParticipateContest extends BaseBelsatroRequest<JsonReader, Response> {


    private final String contestID;
    private final String imageKey;

    public ParticipateContest(String contestID, String imageKey) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestID = contestID;
        this.imageKey = imageKey;
    }

    @Override
    public void handleErrorResult(int i, Response reader) {

    }

    @Override
    public void setupRequest(Request.Builder reqB) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // contest_id is sent only together with image_id; with a null imageKey the form carries
        // just the tags part.
        if (imageKey != null) {
            builder.addFormDataPart("image_id", imageKey)
                    .addFormDataPart("contest_id", contestID);
        }

        // tags is always an empty JSON array, serialized as [].
        builder.addFormDataPart("tags", new JSONArray().toString());
        reqB.post(builder.build());
        reqB.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_gig_participate)));
    }

    /**
     * Stores the new participant under this contest, as the participant list of the contest keeps
     * its entries.
     */
    @Override
    public void handleSuccessResult(int i, JsonReader reader) {
        if (reader == null) return;
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroParticipantData participant = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroParticipantData.class);
            // A null parse result returns from the lambda only, so the transaction still completes
            // with nothing written.
            if (participant == null) return;
            // contestID from the constructor overrides any contest key in the response, and the
            // update time marks when the row was stored locally.
            participant.setContestKey(contestID);
            participant.setInternalUpdateTime(new Date());
            realm.copyToRealmOrUpdate(participant);
        }).runTransactionSync();
    }
}

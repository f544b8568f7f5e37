package com.belsatro.sdk.service.web.request.contest;

import json.JsonObjectSource;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Submits an image as a contest participation.
 */
public class ParticipateContest extends BaseBelsatroRequest<JsonObjectSource, Response> {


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
        builder.e(MultipartBody.k);
        // contest_id is sent only together with image_id. Without an image key, only the tags
        // field is posted.
        if (imageKey != null) {
            builder.a("image_id", imageKey)
                    .a("contest_id", contestID);
        }

        // Tags are always sent as an empty JSON array, "[]".
        builder.a("tags", new JSONArray().toString());
        reqB.l(builder.d());
        reqB.o(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_gig_participate)));
    }

    @Override
    public void handleSuccessResult(int i, JsonObjectSource reader) {
        BelsatroRealmHelper.transaction(realm -> {

        }).runTransactionSync();
    }
}

/*
 * Sends a DELETE for one participant key and, after a success response, removes the matching
 * BelsatroParticipantData row from Realm in a synchronous transaction. On an error response
 * nothing local changes, so the row stays until a later refresh replaces it.
 */
package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteContestParticipant extends BaseBelsatroRequest<Response, Response> {

    private final String participantKey;

    public DeleteContestParticipant(String participantKey) {
        // The key is built into the request name given to the base class. Both handlers are
        // OkSimpleResponseHandler instances, so success and error each receive the raw Response.
        super("remove MyParticipation[" + participantKey + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.participantKey = participantKey;
    }

    @Override
    public void handleErrorResult(int i, Response response) {

    }

    @Override
    public void setupRequest(Request.Builder reqB) {
        reqB.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_contest_participant, participantKey)));
        reqB.delete();
    }

    @Override
    public void handleSuccessResult(int i, Response reader) {
        BelsatroRealmHelper.transaction(realm -> {

            BelsatroParticipantData participantData = realm.where(BelsatroParticipantData.class)
                    .equalTo("key", participantKey).findFirst();
            // findFirst returns null when the row was never stored or is already gone, so a
            // repeated delete is a no-op locally.
            if (participantData != null)
                participantData.deleteFromRealm();
        }).runTransactionSync();
    }
}

/*
 * Posts a free-vote change for a participant as JSON to the same vote endpoint, with vote_type
 * "free". Error responses are always scanned for an "error" object. Success responses are scanned
 * only when the vote service reports no pending votes for the participant. The object found is
 * stored in errorJson. onError converts whatever errorJson holds into an org.json object and
 * passes it with the failure notice. Details therefore reach the service only if a body was parsed
 * before onError runs.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformBackendVote extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String contestKey;
    private final int freeVoteChange;
    private final String participantKey;
    private final String veri;
    /**
     * The only mutable field. handleVoteResponse writes it and onError reads it. It stays null if
     * no body was parsed or the body had no "error" key.
     */
    private JsonObject errorJson;

    public PerformBackendVote(String contestKey, String participantKey, int freeVoteChange, String veri) {
        super(String.format("PSF vote c[%s] p[%s] free[%d]", contestKey, participantKey, freeVoteChange), new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.contestKey = contestKey;
        this.participantKey = participantKey;
        this.freeVoteChange = freeVoteChange;
        this.veri = veri;
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    private void handleVoteResponse(JsonReader reader) {
        if(reader == null) {
            return;
        }
        // Lenient mode lets the Gson reader accept JSON that is not strictly valid, such as
        // unquoted names.
        reader.setLenient(true);
        // The scan runs inside a synchronous transaction that writes nothing and returns null. Any
        // exception, such as a body that is not an object, is logged and ends the scan.
        BelsatroRealmHelper.transaction(realm -> {
            try {
                reader.beginObject();
                while(reader.hasNext()) {
                    final String name = reader.nextName();

                    d("reader.nextName[%s]", name);

                    switch (name) {
                        case "error":
                            errorJson = BelsatroUtil.api().readJsonObject(reader);
                            break;

                        // my_star_count falls through to default, so it is skipped like every
                        // other key except "error".
                        case "my_star_count":
                        default:
                            d("Skipping[%s]: ", name);
                            reader.skipValue();
                            break;
                    }
                }
            } catch (Exception e) {
                w(e, "Problem storing event details");
            }
            return null;
        }).runTransactionSync();
    }

    @Override
    public void onSuccess(int code, Response response) {

    }

    @Override
    public void onError(int code, Response response) {
        // Gson's JsonObject is turned back into text and parsed as org.json. If that fails, the
        // failure is reported with null details.
        JSONObject json = null;
        if (errorJson != null) {
            try {
                json = new JSONObject(errorJson.toString());
            } catch (JSONException e) {
                json = null;
            }
        }
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, json);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        JSONObject fullJson = new JSONObject();
        try {
            fullJson.put("contest_key", contestKey);
            fullJson.put("participant_key", participantKey);
            fullJson.put("user_key", BelsatroSettings.user().getMyUserKey());
            fullJson.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            fullJson.put("platform", "android");
            fullJson.put("veri", veri);
            fullJson.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
            fullJson.put("vote_type", "free");
            // The change is sent exactly as given, with no sign or range check.
            fullJson.put("free_votes", freeVoteChange);
            d("PSF Vote JSON: %s", fullJson.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing PSF Vote JSON");
        }
        builder.removeHeader("Accept-Encoding");
        builder.post(RequestBody.create(fullJson.toString(), OkCommand.MEDIA_TYPE_JSON));
        builder.url(BelsatroUtil.api().makePSFUrl(BelsatroSettings.getString(R.string.psf_vote)));
    }

    @Override
    public void handleErrorResult(int id, JsonReader reader) {
        handleVoteResponse(reader);
    }

    @Override
    public void handleSuccessResult(int id, JsonReader reader) {
        // If the service still has pending votes for this participant, the success body is left
        // unread and errorJson is not set.
        if (!BelsatroVoteService.getInstance().hasPendingVotes(participantKey, true)) {
            handleVoteResponse(reader);
        }
    }

}

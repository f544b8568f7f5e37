/*
 * Posts a user's rating of a contest participant to the vote endpoint as JSON. The rating is
 * either one star value or a set of named sub-ratings. setupRequest builds the body from the
 * constructor's fields, the current user from settings and the current time. It also sums the
 * ratings into free_votes. A failed response only tells the vote service that this participant's
 * vote failed. Success callbacks and parsed bodies are ignored.
 */
package com.belsatro.sdk.service.web.request.vote;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformBackendRating extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final Integer singleRating;
    /**
     * Holds its own copy of the caller's entries, so later changes to their map do not alter the
     * body. An empty map means a single-star rating.
     */
    private final Map<String, Integer> subRatingMap = new HashMap<>();
    private final String participantKey;
    private final String contestKey;
    private final String veri;

    public PerformBackendRating(String contestKey, String participantKey, Integer myStars, Map<String, Integer> myRatings, String veri) {
        super("rating[" + participantKey + "]", new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.participantKey = participantKey;
        if (myRatings != null) {
            subRatingMap.putAll(myRatings);
        }
        this.singleRating = myStars;
        this.contestKey = contestKey;
        this.veri = veri;
        // Uses authentication, and does not ask the base to skip a rating while another with the
        // same label is in flight.
        setAuthEnabled(true);
        setShouldSkipIfAlreadyOngoing(false);
    }

    @Override
    public void onSuccess(int code, Response response) {

    }

    @Override
    public void onError(int code, Response response) {
        // No error details are passed, since this class never parses the response body.
        BelsatroVoteService.getInstance().notifyVoteFail(participantKey, null);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        JSONObject fullJson = new JSONObject();
        final String url = BelsatroUtil.api().makePSFUrl(BelsatroSettings.getString(R.string.psf_vote));

        // A JSON error here is only logged, and the request still goes out with whatever fields
        // were already written.
        try {
            fullJson.put("contest_key", contestKey);
            fullJson.put("participant_key", participantKey);
            fullJson.put("user_key", BelsatroSettings.user().getMyUserKey());
            fullJson.put("is_anonymous", BelsatroSettings.user().isAnonymous());
            fullJson.put("platform", "android");
            fullJson.put("veri", veri);
            fullJson.put("client_timestamp", BelsatroUtil.time().formatServerTime(new Date()));
            // vote_type depends only on whether sub-ratings exist. If both are given, sub_rating
            // is sent and myStars is ignored.
            if (subRatingMap.isEmpty()) {
                fullJson.put("vote_type", "rating");
            } else {
                fullJson.put("vote_type", "sub_rating");
            }
        } catch (JSONException e) {
            w(e, "Error writing PSF Vote JSON");
        }
        // free_votes is the sum of the non-null sub-rating values. For example, {a:4, b:5, c:null}
        // sends two array entries and 9. With no sub-ratings it is singleRating, or 0 if that is
        // null.
        int totalVoteValue = 0;
        if (!subRatingMap.isEmpty()) {
            try {
                JSONArray subRatingsArray = new JSONArray();
                for (String key : subRatingMap.keySet()) {
                    final Integer value = subRatingMap.get(key);
                    // Null values are left out of both the array and the total.
                    if (value == null) {
                        continue;
                    }
                    JSONObject starJson = new JSONObject();
                    starJson.put("sub_rating_id", key);
                    starJson.put("value", value);
                    subRatingsArray.put(starJson);
                    totalVoteValue += value;
                }
                fullJson.put("sub_rating", subRatingsArray);
            } catch (JSONException e) {
                w(e, "Error making sub rating JSON");
            }
        } else if (singleRating != null) {
            totalVoteValue = singleRating;
        }
        try {
            fullJson.put("free_votes", totalVoteValue);
            d("POSTing ratings: %s", fullJson.toString(2));
        } catch (JSONException e) {
            w(e, "Error writing total votes JSON");
        }
        // Drops any Accept-Encoding header already on the builder before the JSON body and URL are
        // set.
        builder.removeHeader("Accept-Encoding");
        builder.post(RequestBody.create(fullJson.toString(), OkCommand.MEDIA_TYPE_JSON));
        builder.url(url);
    }

    @Override
    public void handleErrorResult(int id, JsonReader reader) {

    }

    @Override
    public void handleSuccessResult(int id, JsonReader reader) {

    }

}

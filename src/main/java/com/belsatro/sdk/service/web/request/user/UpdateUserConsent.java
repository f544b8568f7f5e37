/*
 * POSTs every locally stored consent record as an array under "consents". The records are read
 * with findAll inside a synchronous Realm transaction. Each one becomes an object with six fields,
 * and the body is built and attached to the builder before setupRequest returns. Success and error
 * responses are only logged; onError and onSuccess do nothing.
 */
package com.belsatro.sdk.service.web.request.user;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmResults;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserConsent extends BaseBelsatroRequest<JSONObject, Response> {

    /**
     * Sends the locally stored user consents to the remote service.
     */
    public UpdateUserConsent() {
        super(new OkJsonObjectHandler(), new OkSimpleResponseHandler());
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_user_consent_post));
        builder.url(url);

        BelsatroRealmHelper.transaction(realm -> {
            // No filter is used, so every stored record is sent. With none stored, the body is
            // {"consents":[]}.
            final RealmResults<BelsatroUserConsentData> rConsentData = realm.where(BelsatroUserConsentData.class).findAll();

            JSONObject postJSON = new JSONObject();

            try {
                // "consents": [ {consent_key, type, consent_type, version, is_consent, is_accept_all} ]
                JSONArray jConsents = new JSONArray();
                // Records go out in result order; duplicates are not merged.
                for(BelsatroUserConsentData consentData : rConsentData) {
                    JSONObject jUserConsent = new JSONObject();

                    jUserConsent.put("consent_key", consentData.getConsentKey());
                    jUserConsent.put("type", consentData.getType());
                    jUserConsent.put("consent_type", consentData.getConsentType());
                    jUserConsent.put("version", consentData.getVersion());
                    jUserConsent.put("is_consent", consentData.isConsent());
                    jUserConsent.put("is_accept_all", consentData.isAcceptAll());
                    jConsents.put(jUserConsent);
                    d("userConsent key[%s] consent[%s]", consentData.getConsentKey(), consentData.isConsent());
                }
                // The array is added only after the loop. If any record fails part-way, the
                // exception skips this line and the body is sent as {}.
                postJSON.put("consents", jConsents);
                d("userConsents: %s", jConsents.toString(2));
            } catch (Exception e) {
                w(e, "Error making user consents data");
            }

            // The body is built inside the lambda, where the records are read, and
            // runTransactionSync runs it before setupRequest continues.
            RequestBody requestBody = RequestBody.create(postJSON.toString(), OkCommand.MEDIA_TYPE_JSON);
            // The URL was already set above; setting it again with the same value changes nothing.
            builder.url(url).post(requestBody);
        }).runTransactionSync();
    }

    @Override
    public void handleSuccessResult(int statusCode, JSONObject result) {
        if (result != null) {
            try {
                // An indent of 2 pretty-prints the reply; toString(2) can throw JSONException,
                // hence the catch.
                d("handleSuccessResult: %s\nJSON: %s", statusCode, result.toString(2));
            } catch (JSONException e) {
                w(e, "Error reading JSON response");
            }
        } else {
            d("handleSuccessResult: %s\nJSON: null", statusCode);
        }
    }

    @Override
    public void handleErrorResult(int statusCode, Response result) {
        if(result != null) {
            d("errorResult: %s", result.toString());
        }
    }

    /**
     * Both callbacks are empty, so this request sends no events to listeners on either outcome.
     */
    @Override
    public void onError(int statusCode, Response cause) {}

    @Override
    public void onSuccess(int statusCode, Response cause) {}
}

/*
 * Registers or signs in a user through an alternative provider with a multipart form POST and
 * passes the JSON reply to the user settings. The form carries the provider ID, the optional
 * provider token and optional user content. When the current user is logged in with an anonymous
 * profile, it also carries that profile's key. The nested builder collects user fields into a JSON
 * object that the constructor reads once, and failures dispatch an event with what 3 and the HTTP
 * code.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Calendar;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderRegistrationRequest extends BaseBelsatroRequest<JsonReader, Response> {

	private final String providerID;
	private final String providerToken;
	private JSONObject userPayload;

	public ProviderRegistrationRequest(String providerID, String providerToken, ProviderPayloadBuilder payloadBuilder) {
		super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
		this.providerID = providerID;
		this.providerToken = providerToken;
		// readPayload returns the builder's own JSONObject, not a copy, and setupRequest
		// serializes it later, so setter calls made on the same builder before sending still
		// change what is sent.
		if (payloadBuilder != null) this.userPayload = ProviderPayloadBuilder.readPayload(payloadBuilder);
	}

	@Override
	public void setupRequest(Request.Builder builder) {
		builder.url(
				BelsatroUtil.api().makeApiUrl(
						BelsatroSettings.getString(R.string.api_provider_register)
				)
		);

		MultipartBody.Builder body = new MultipartBody.Builder();
		body.setType(MultipartBody.FORM);

		// The profile is read in a synchronous transaction, and its key is attached only when it
		// is anonymous; a regular logged-in profile sends no key.
		if (BelsatroSettings.user().isLoggedIn()) {
			BelsatroMyProfile myProfile = BelsatroRealmHelper.transaction(
					realm -> BelsatroSettings.user().getMyProfile(realm)
			).getData();

			if (myProfile != null && myProfile.isAnonymous()) {
				//Attach anonymous user key
				body.addFormDataPart("key", myProfile.getKey());
			}
		}
		body.addFormDataPart("alt_provider_id", providerID);
		// A null token or payload omits that form field entirely rather than sending an empty
		// part.
		if (providerToken != null) body.addFormDataPart("alt_provider_token", providerToken);
		if (userPayload != null) body.addFormDataPart("alt_provider_user_content", userPayload.toString());

		builder.post(body.build());
	}

	@Override
	public void handleErrorResult(int responseCode, Response result) {
		/* Ignore */
	}

	@Override
	public void handleSuccessResult(int responseCode, JsonReader result) {
		if (result == null) return;
		BelsatroSettings.user().handleAuthApiResponseSync(result);
	}

	@Override
	public void onError(int code, Response result) {
		Message msg = Message.obtain();
		msg.what = 3;
		msg.arg1 = code;
		es.dispatchEvent(msg);
	}

	@Override
	public void onSuccess(int code, Response result) {
		//Success handled on handleSuccessResult
	}

	public static class ProviderPayloadBuilder {

		private static final String TAG = "ProviderPayloadBuilder";
		/**
		 * Each setter writes one key into this object and returns the builder for chaining, and
		 * calling a setter again overwrites the earlier value for that key.
		 */
		private final JSONObject payload = new JSONObject();

		static JSONObject readPayload(ProviderPayloadBuilder payloadBuilder) {
			return payloadBuilder.build();
		}

		private JSONObject build() {
			return payload;
		}

		public ProviderPayloadBuilder setUserID(String userID) {
			try {
				payload.put("id", userID);
			} catch (JSONException e) {
				QLog.w(e,TAG,"Error adding userID to provider payload");
			}
			return this;
		}

		public ProviderPayloadBuilder setFirstName(String firstName) {
			try {
				payload.put("first_name", firstName);
			} catch (JSONException e) {
				QLog.w(e,TAG,"Error adding first_name to provider payload");
			}
			return this;
		}

		public ProviderPayloadBuilder setFullName(String fullName) {
			try {
				payload.put("full_name", fullName);
			} catch (JSONException e) {
				QLog.w(e,TAG,"Error adding userID to provider payload");
			}
			return this;
		}

		public ProviderPayloadBuilder setGender(BelsatroValues.BelsatroGender gender) {
			try {
				// gender must not be null, since its value field is read before the put.
				payload.put("gender", gender.value);
			} catch (JSONException e) {
				QLog.w(e,TAG,"Error adding gender to provider payload");
			}
			return this;
		}

		public ProviderPayloadBuilder setBirthDay(Calendar birthday) {
			try {
				// birthday must not be null; its time is formatted by the time utility and stored
				// as a string.
				payload.put("birthday", BelsatroUtil.time().formatDate(birthday.getTime()));
			} catch (JSONException e) {
				QLog.w(e,TAG,"Error adding birthday to provider payload");
			}
			return this;
		}
	}
}

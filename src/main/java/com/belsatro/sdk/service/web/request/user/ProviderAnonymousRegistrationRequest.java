/*
 * Registers an anonymous user with an alternative provider by posting the provider key without
 * authorization, then stores the returned tokens and a minimal anonymous profile. Success bodies
 * arrive as a JSONObject and error bodies as a JsonReader. handleErrorResult keeps the parsed
 * ProviderError in a field and passes it to handleRegisterErrors on the UI thread. onError sends
 * that same field in an event with what 3 and the HTTP code, so its obj is null unless an error
 * body was read first.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Unauthorized request registering an anonymous user with an alternative provider
 * and storing the received authorization tokens.
 * </p>
 */
public class ProviderAnonymousRegistrationRequest extends BaseBelsatroRequest<JSONObject, JsonReader> {

	/**
	 * Written only by handleErrorResult and read by onError, so its value depends on
	 * handleErrorResult having run before onError.
	 */
	private ProviderError error;
	private final String providerKey;

	/**
	 * Creates the request with authorization disabled (see {@link BaseBelsatroRequest#setAuthEnabled}).
	 *
	 * @param providerKey the alternative provider key
	 *
	 */
	public ProviderAnonymousRegistrationRequest(String providerKey) {
		super(new OkJsonObjectHandler(), new OkJsonReaderHandler());
		this.providerKey = providerKey;
		setAuthEnabled(false);
		setShouldSkipIfAlreadyOngoing(true);
		setDeviceTokenUsed(true);
	}

	@Override
	public void setupRequest(Request.Builder builder) {

		String url = BelsatroUtil.api().makeApiUrl(
				BelsatroSettings.getString(R.string.api_register_anonymous_alt_provider, providerKey)
		);

		JSONObject json = new JSONObject();
		try {
			json.put("provider", providerKey);
			d("POST:\n%s", json.toString(2));
		} catch (JSONException e) {
			w(e, "Error making JSON");
		}

		RequestBody body = RequestBody.Companion.create(json.toString(), OkCommand.MEDIA_TYPE_JSON);
		builder.url(url).post(body);

	}

	@Override
	public void handleErrorResult(int responseCode, JsonReader result) {
		error = ProviderError.readError(result);
		// handleRegisterErrors does nothing in this class; an override runs on the UI thread with
		// the parsed error.
		BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(responseCode, error));
	}

	@Override
	public void handleSuccessResult(int responseCode, JSONObject result) {
		if (result == null) return;

		//Auth info
		BelsatroSettings.user().setAccessToken(result.optString("access_token"));
		BelsatroSettings.user().setRefreshToken(result.optString("refresh_token"));

		// The profile's key and name are both set to the returned key, and is_anonymous defaults
		// to true when absent. The profile is upserted and handed to the user settings inside the
		// same synchronous transaction.
		BelsatroRealmHelper.transaction(realm -> {
			BelsatroMyProfile me = new BelsatroMyProfile();
			me.setInternalUpdateTime(new Date());
			String userKey = result.optString("key");
			me.setKey(userKey);
			me.setName(userKey);
			me.setAnonymous(result.optBoolean("is_anonymous",true));
			realm.copyToRealmOrUpdate(me);
			BelsatroSettings.user().updateMyProfile(me);
		}).runTransactionSync();
	}

	@Override
	public void onError(int code, Response result) {
		Message msg = Message.obtain();
		msg.what = 3;
		msg.obj = error;
		msg.arg1 = code;
		es.dispatchEvent(msg);
	}

	@Override
	public void onSuccess(int code, Response result) {
	}

	public void handleRegisterErrors(int code, ProviderError errors) {
	}

}

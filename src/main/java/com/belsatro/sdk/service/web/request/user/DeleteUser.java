/*
 * Sends an authenticated HTTP DELETE for the current user. The user key is read from settings once
 * in the constructor and is used both in the path resource string and as the "u" query parameter.
 * The success body is ignored, and onSuccess and onError are empty, so this class itself takes no
 * action on either outcome.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteUser extends BaseBelsatroRequest<JsonReader, Response> {

	private static final String OLD_CREDENTIALS = "CREDENTIAL_TOO_OLD_LOGIN_AGAIN";
	private boolean isCredentialsOld = false;

	private final String firebaseToken;
	private final String userKey;

	public DeleteUser(String firebaseToken) {
		super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
		// Captured at construction and held in a final field, so a later change of the signed-in
		// user does not change which user this instance deletes.
		this.userKey = BelsatroSettings.user().getMyUserKey();
		this.firebaseToken = firebaseToken;
		setAuthEnabled(true);
	}

	public boolean isCredentialsOld() {
		return isCredentialsOld;
	}

	@Override
	public void setupRequest(Request.Builder builder) {
		HashMap<String, String> params = new HashMap<>();
		params.put("u", userKey);

		String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_user, userKey), params);
		builder.addHeader("Content-Type", "application/json");
		builder.url(url).delete();
	}

	@Override
	public void handleSuccessResult(int responseCode, JsonReader result) {
		//no content
	}

	@Override
	public void handleErrorResult(int responseCode, Response result) {
		// The error response may be null, and only a non-null one is logged.
		if (result != null) {
			d("errorResult: %s", result.toString());
		}
	}

	@Override
	public void onError(int code, Response result) {
	}

	@Override
	public void onSuccess(int code, Response result) {
	}
}

/*
 * Fetches the current user's profile with an authenticated GET and hands the JSON body to the user
 * settings, which parse it synchronously. On failure it logs the user out for forbidden or
 * not-found codes while logged in. It then always dispatches an event with what 3, the HTTP code
 * in arg1 and, when available, the user key in obj.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchMyProfile extends BaseBelsatroRequest<JsonReader, Response> {
	public FetchMyProfile() {
		super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
		setAuthEnabled(true);
	}

	@Override
	public void setupRequest(Request.Builder builder) {
		HashMap<String, String> params = new HashMap<>();
		String userKey = BelsatroSettings.user().getMyUserKey();
		params.put("u", userKey);
		String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_my_profile, userKey), params);
		builder.url(url).get();
	}

	@Override
	public void handleSuccessResult(int responseCode, JsonReader result) {
		BelsatroSettings.user().handleAuthApiResponseSync(result);
	}

	@Override
	public void handleErrorResult(int responseCode, Response result) {
		/* Ignore */
	}

	@Override
	public void onError(int code, Response result) {
		// The user key below is read after any logout, so obj holds whatever key remains at that
		// point, or stays unset when it is null.
		if ((code == OkWeb.FORBIDDEN || code == OkWeb.NOT_FOUND) && BelsatroSettings.user().isLoggedIn()) {
			BelsatroSettings.user().logout();
		}
		Message msg = Message.obtain();
		msg.what = 3;
		msg.arg1 = code;

		String userKey = BelsatroSettings.user().getMyUserKey();
		if (userKey != null) {
			msg.obj = userKey;
		}

		es.dispatchEvent(msg);
	}
}

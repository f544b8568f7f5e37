/*
 * Posts a Firebase token to the app's alternative-provider registration endpoint and feeds the
 * JSON reply to the user settings. The provider key and Firebase project come from the current
 * app's studio profile and fill both the endpoint path and the JSON body. Error bodies are parsed
 * into a list of ErrorData that callers can read after the request finishes, and a 201 reply marks
 * the user as new.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges a Firebase token for Belsatro auth through the app's alternative provider. Both
 * success and error bodies are read as JSON.
 */
public class FirebaseProviderRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

	private boolean isNewUser = false;
	
	private final String providerToken;
	private final List<ErrorData> errorList = new ArrayList<>();
	
	public FirebaseProviderRegistrationRequest(String providerToken) {
		super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
		this.providerToken = providerToken;
		setDeviceTokenUsed(true);
	}

	public List<ErrorData> getErrorList(){
		return errorList;
	}

	public boolean isNewUser(){
		return isNewUser;
	}

	@Override
	public void setupRequest(Request.Builder builder) {
		BelsatroAppData app = BelsatroSDK.getBelsatroAppData(BelsatroSDK.getAppKey()).getData();

		// If the app data or its studio profile is missing, the builder is left with no URL or
		// body set.
		if (app != null && app.getStudioAppProfile() != null){
			String providerKey = app.getStudioAppProfile().getProviderKey();
			String firebaseProjectKey = app.getStudioAppProfile().getFirebaseProject();

			String url = BelsatroUtil.api().makeApiUrl(
					BelsatroSettings.getString(
							R.string.api_register_firebase_token_alt_provider,
							providerKey,
							firebaseProjectKey
					)
			);

			JSONObject json = new JSONObject();
			try {
				json.put("provider", providerKey);
				json.put("firebase_token", providerToken);
				// toString(2) indents the JSON only for the debug log; the request body below uses
				// the compact form.
				d("POST:\n%s",json.toString(2));
			} catch (JSONException e) {
				w(e,"Error making JSON");
			}

			RequestBody body = RequestBody.Companion.create(json.toString(), OkCommand.MEDIA_TYPE_JSON);
			builder.url(url).post(body);
		}
	}

	@Override
	public void handleErrorResult(int responseCode, JsonReader result) {
		if (result == null) return;
		// Errors are appended rather than replaced, so running the same instance again keeps the
		// earlier entries.
		errorList.addAll( ErrorData.readErrors(result) );
	}

	@Override
	public void handleSuccessResult(int responseCode, JsonReader result) {
		if (result == null) {
			return;
		}
		
		// For example, a 201 reply sets isNewUser to true, while a 200 reply leaves it false.
		isNewUser = responseCode == 201;
		BelsatroSettings.user().handleAuthApiResponseSync(result);
	}
}

/*
 * PATCHes the locally stored profile to the current user's profile endpoint. setupRequest reads
 * the profile inside a synchronous Realm transaction. It builds the JSON body from the non-empty
 * fields allowed by the belsatro_user_data_save flag, then chooses the image key. If no profile is
 * stored, it starts FetchMyProfile instead and attaches no body. A success body goes to the
 * auth-response handler. onError logs the user out on 403 or 404 and dispatches a message with
 * what 3 and the status code. onSuccess dispatches event 2.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import android.os.Message;
import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfile extends BaseBelsatroRequest<JsonReader, JSONObject> {

    /**
     * When non-null, this key is sent in place of the profile's stored image key; the no-argument
     * constructor leaves it null.
     */
    private final String alreadyUploadedImageKey;

    public UpdateProfile() {
        this(null);
    }

    /**
     * Sends the locally stored user profile to the remote service.
     */
    public UpdateProfile(String alreadyUploadedImageKey) {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        this.alreadyUploadedImageKey = alreadyUploadedImageKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> map = new HashMap<>();
        String myUserKey = BelsatroSettings.user().getMyUserKey();
        // The user key is used twice: as the path placeholder and as the "u" query parameter.
        map.put("u", myUserKey);
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_my_profile, myUserKey), map);
        builder.url(url);

        // runTransactionSync finishes the lambda before setupRequest returns, so the builder
        // already has its PATCH body when the request is sent.
        BelsatroRealmHelper.transaction(realm -> {

            final BelsatroMyProfile rMyProfile = BelsatroSettings.user().getMyProfile(realm);

            // With no stored profile, the builder keeps only the URL and a fetch is started below.
            if(rMyProfile != null) {
                JSONObject postJSON = new JSONObject();
                d("gender[%s] ageGroup[%s]", rMyProfile.getGender(), rMyProfile.getAgeGroup());

                try {
                    // One location object serves every branch; it ends up under "city_location" in
                    // each case.
                    JSONObject locationJson = new JSONObject();
                    // With the flag off, only a cleared city_location and the image are sent.
                    if(BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save)) {
                        // Anonymous users never send a user_handle.
                        if(!BelsatroSettings.user().isAnonymous()) {
                            postJSON.put("user_handle", rMyProfile.getName());
                        }

                        if(!TextUtils.isEmpty(rMyProfile.getFullName())) {
                            postJSON.put("full_name", rMyProfile.getFullName());
                        }
                        if(!TextUtils.isEmpty(rMyProfile.getPhoneNumber())) {
                            postJSON.put("phone_number", rMyProfile.getPhoneNumber());
                        }

                        String email = rMyProfile.getEmail();
                        if(!TextUtils.isEmpty(email)) {
                            postJSON.put("email", email);
                        }

                        if (rMyProfile.getYearOfBirth() != null) {
                            String yearOfBirth = BelsatroUtil.time().formatServiceBirthday(rMyProfile.getYearOfBirth());
                            if(yearOfBirth != null) {
                                // The formatted string is sent as a JSON number, so "1990" becomes
                                // 1990.
                                postJSON.put("year_of_birth", Integer.parseInt(yearOfBirth));
                            }
                        }

                        if (!TextUtils.isEmpty(rMyProfile.getAgeGroup())) {
                            postJSON.put("saved_age_group", rMyProfile.getAgeGroup());
                        }

                        if (!TextUtils.isEmpty(rMyProfile.getGender())) {
                            postJSON.put("gender", rMyProfile.getGender());
                        }

                        BelsatroCityLocationData rMyCity = rMyProfile.getCity();
                        if (rMyCity != null) {
                            d("City[%s] state[%s] country[%s]", rMyCity.getUuid(), rMyCity.getStateName(), rMyCity.getCountryName());

                            String uuid = (rMyCity.getUuid());
                            // An empty city uuid still sends "city_location" as an empty object
                            // {}.
                            if(!CTextUtils.isEmpty(uuid)) {
                                locationJson.put("location_uuid", uuid);
                            }
                            postJSON.put("city_location", locationJson);
                        } else {
                            // With no city set, all three location keys are sent as empty strings
                            // rather than left out.
                            locationJson.put("location_uuid", "");
                            locationJson.put("state_location_code", "");
                            locationJson.put("country_location_code", "");
                            postJSON.put("city_location", locationJson);
                        }
                    } else {
                        d("User data save disabled");
                        locationJson.put("location_uuid", "");
                        locationJson.put("state_location_code", "");
                        locationJson.put("country_location_code", "");
                        postJSON.put("city_location", locationJson);
                    }
                } catch (JSONException e) {
                    // The failure is only logged; the image key is still added below and the
                    // partial body is sent.
                    d("Failed forming profile JSON");
                }

                try {
                    String imageKey = alreadyUploadedImageKey;
                    // Only null falls back to the profile's image. An empty
                    // alreadyUploadedImageKey skips the fallback and ends up sent as null.
                    if (imageKey == null) {
                        imageKey = BelsatroUtil.text().optString(rMyProfile.getImage() != null ? rMyProfile.getImage().getImageKey() : null);
                    }
                    // An empty key is sent as an explicit JSON null rather than left out of the
                    // body.
                    if (CTextUtils.isEmpty(imageKey)) {
                        // Send image as null
                        postJSON.put("image", JSONObject.NULL);
                    } else {
                        postJSON.put("image", imageKey);
                    }
                    d("Json: %s", postJSON.toString(2));
                } catch (JSONException e) {
                    // Failing to add the image is treated as fatal and is rethrown as unchecked.
                    throw new RuntimeException(e);
                }

                RequestBody requestBody = RequestBody.create(postJSON.toString(), OkCommand.MEDIA_TYPE_JSON);
                builder.patch(requestBody);

                // The profile is written back within the same transaction that read it.
                realm.copyToRealmOrUpdate(rMyProfile);
            } else {
                // This request then goes out with a URL but no body.
                new FetchMyProfile().runRequest();
            }
        }).runTransactionSync();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader result) {
        if (result == null) {
            return;
        }

        BelsatroSettings.user().handleAuthApiResponseSync(result);
    }

    @Override
    public void handleErrorResult(int statusCode, JSONObject result) {
        if(result != null) {
            d("errorResult: %s", result.toString());
        }
    }

    @Override
    public void onError(int statusCode, Response cause) {
        // On 403 or 404 logout the current user
        if(statusCode == OkWeb.FORBIDDEN || statusCode == OkWeb.NOT_FOUND) {
            if(BelsatroSettings.user().isLoggedIn()) {
                BelsatroSettings.user().logout();
            }
        }

        // A pooled Message carries the status code in arg1 so listeners can tell which error
        // happened.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = statusCode;
        es.dispatchEvent(msg);
    }

    @Override
    public void onSuccess(int statusCode, Response cause) {
        es.dispatchEvent(2);
    }
}

/*
 * Asks the server for an upload destination for a named file with an authenticated JSON POST.
 * setupRequest sends the file name. handleSuccessResult copies the returned upload_url and key
 * into public fields. Callers read uploadUrl and fileKey after the request completes, and an empty
 * value means no value was received.
 */
package com.belsatro.sdk.service.web.request.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchUploadFileUrl extends BaseBelsatroRequest<JSONObject, Response> {

    /**
     * Both result fields start empty and change only when a non-null success response is handled.
     */
    public String uploadUrl = "";
    public String fileKey = "";
    /**
     * Sent as the filename field of the POST body.
     */
    public String fileName;

    public FetchUploadFileUrl(@NonNull String fileName) {
        super(new OkJsonObjectHandler(), new OkSimpleResponseHandler());
        this.fileName = fileName;
        this.setAuthEnabled(true);
    }

    @Override
    public void onBeforeRequest() {
        super.onBeforeRequest();
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        HashMap<String,String> query = new HashMap<>();
        query.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_file), query);

        JSONObject payload = new JSONObject();
        try {
            payload.put("filename", fileName);
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
        // Logs the whole payload, including the file name, at debug level.
        d("Payload:\n%s", payload.toString());
        RequestBody rb = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);

        request.url(url).post(rb);
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
        if (errorResult != null) {
            QLog.w("error %d", errorResult.toString());
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JSONObject successResult) {
        if (successResult != null) {
            // optString returns an empty string for a missing name, so these fields never become
            // null, even for an incomplete response.
            uploadUrl = successResult.optString("upload_url");
            fileKey = successResult.optString("key");
        }
    }
}

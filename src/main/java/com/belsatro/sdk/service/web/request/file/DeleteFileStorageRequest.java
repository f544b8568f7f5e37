/*
 * Asks the server to delete a stored file by key with an authenticated DELETE. The key is set
 * through a fluent setter before the request runs. setupRequest puts the key in the URL path and
 * the user's key in the u parameter. Responses, successful or not, are not processed.
 */
package com.belsatro.sdk.service.web.request.file;

import com.google.gson.stream.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class DeleteFileStorageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private String fileKey;

    public DeleteFileStorageRequest() {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.setAuthEnabled(true);
    }

    public String getFileKey() {
        return fileKey;
    }
    /**
     * Returns this so the key can be set in the same expression that creates the request.
     */
    public DeleteFileStorageRequest setFileKey(String fileKey) {
        this.fileKey = fileKey;
        return this;
    }

    @Override
    public void setupRequest(@NonNull Request.Builder request) {
        // Both null and empty keys are rejected here, before any URL is built.
        if (fileKey != null && !fileKey.isEmpty()) {
            HashMap<String, String> query = new HashMap<>();
            query.put("u", BelsatroSettings.user().getMyUserKey());
            String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_file, fileKey), query);
            request.url(url).delete();
        } else {
            // In this branch the builder gets neither a URL nor a method; only a warning is
            // logged.
            w("Unable to delete file[null]");
        }
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response errorResult) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @NonNull JsonReader successResult) {
    }
}

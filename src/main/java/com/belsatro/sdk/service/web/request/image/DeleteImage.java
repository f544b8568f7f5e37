/*
 * Deletes an image on the server with an authenticated DELETE that carries the current user's key
 * as the "u" parameter, then removes the matching local BelsatroImageData record. The local
 * removal runs when the request succeeds and also when the server answers not-found, so a record
 * the server no longer has is still cleared. Any other error leaves the local record in place.
 */
package com.belsatro.sdk.service.web.request.image;

import com.google.gson.stream.JsonReader;

import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DeleteImage extends BaseBelsatroRequest<JsonReader, JSONObject> {

    private final String imgeKey;

    public DeleteImage(String imgeKey) {
        super(new OkJsonReaderHandler(), new OkJsonObjectHandler());
        this.imgeKey = imgeKey;

        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder reqBuilder) {
        Map<String, String> params = new HashMap<>();
        // The user key is read when the request is built, not when the object is constructed.
        params.put("u", BelsatroSettings.user().getMyUserKey());
        reqBuilder
                .url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_image, imgeKey), params))
                .delete();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader result) {
        // Do nothing
    }

    @Override
    public void handleErrorResult(int responseCode, JSONObject errorResult) {
        if (errorResult != null) {
            d("errorResult: %s", errorResult.toString());
        }
    }

    @Override // 404 means that image is not found
    public void onError(int responseCode, Response errorResult) {
        if (responseCode == OkWeb.NOT_FOUND) {
            deleteLocalImage();
        }
    }

    @Override
    public void onSuccess(int responseCode, Response result) {
        deleteLocalImage();
    }

    private void deleteLocalImage() {
        // The transaction runs synchronously, so the record is gone and the event dispatched
        // before onSuccess or onError returns.
        BelsatroRealmHelper.transaction(realm -> {
                    BelsatroImageData img = realm.where(BelsatroImageData.class)
                            .equalTo("key", imgeKey)
                            .findFirst();

                    if (img != null) {
                        img.deleteFromRealm();
                    }
                })
                .onAfterTransaction(success -> {
                    // Send message about image deleted
                    Message msg = Message.obtain();
                    // The event is sent after the transaction whether or not it succeeded, and
                    // even when no record with the key existed; its payload is the image key.
                    msg.what = 54;
                    msg.obj = imgeKey;

                    BelsatroEventService.getInstance().dispatchEvent(msg);
                })
                .runTransactionSync();
    }
}

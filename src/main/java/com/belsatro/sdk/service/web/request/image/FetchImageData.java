/*
 * Fetches the metadata for a single image with an unauthenticated GET and stores it locally. The
 * JSON body is streamed through a JsonReader and parsed with the shared Gson parser inside a
 * synchronous Realm transaction. That transaction inserts the record or replaces the one with the
 * same primary key. Errors are ignored.
 */
package com.belsatro.sdk.service.web.request.image;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.Request;
import okhttp3.Response;

public class FetchImageData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String imageKey;

    public FetchImageData(String imageKey) {
        // The label embeds the image key, e.g. "fetchImageData[abc]data", so fetches for different
        // images carry distinct labels.
        super("fetchImageData[" + imageKey + "]data", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.imageKey = imageKey;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder reqBuilder) {
        String url = BelsatroSettings.getString(R.string.api_single_image_data, imageKey);
        url = BelsatroUtil.api().makeServerXUrl(url);

        reqBuilder
                .url(url)
                .get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader result) {
        if (result != null) {
            BelsatroRealmHelper.transaction(realm -> {
                // Parsing happens inside the transaction, so the reader is consumed there; a null
                // parse result writes nothing.
                BelsatroImageData imageData = BelsatroRealm.getGsonParser().fromJson(result, BelsatroImageData.class);
                if (imageData != null) {
                    d("Image Data read[%s]", imageData.getImageKey());
                    realm.copyToRealmOrUpdate(imageData);
                }
            }).runTransactionSync();
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response errorResult) {
    }
}

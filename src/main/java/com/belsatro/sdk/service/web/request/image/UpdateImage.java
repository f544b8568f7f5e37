/*
 * Posts an image's new title and text as form fields to the update endpoint for that image's key.
 * On success it re-saves the image's local record inside a synchronous Realm transaction. Both the
 * success and the error body are handled as plain responses, and errors are ignored.
 */
package com.belsatro.sdk.service.web.request.image;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the title and text of an image as multipart form fields (an empty one as empty).
 */
public class UpdateImage extends BaseBelsatroRequest<Response, Response> {

    private final String imageKey;
    private final String imageTitle;
    private final String imageText;

    public UpdateImage(String imageKey, String title, String text) {
        // The label embeds the image key, e.g. "UpdateImage[abc]".
        super("UpdateImage[" + imageKey + "]", new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.imageKey = imageKey;
        this.imageText = text;
        this.imageTitle = title;
    }

    @Override
    public void setupRequest(Request.Builder reqBuilder) {

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        d("Title: %s", BelsatroUtil.text().optString(imageTitle));
        multipartBuilder.addFormDataPart("image_title", BelsatroUtil.text().optString(imageTitle));
        d("Text: %s", BelsatroUtil.text().optString(imageText));
        multipartBuilder.addFormDataPart("image_text", BelsatroUtil.text().optString(imageText));

        reqBuilder.post(multipartBuilder.build());
        // The URL is formatted from the image key alone; unlike the upload and delete requests, no
        // user parameter is added.
        reqBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_update_image, imageKey)));
    }

    @Override
    public void handleSuccessResult(int responseCode, Response result) {

        BelsatroRealmHelper.transaction(realm -> {
                    // A missing local record gives null and is skipped, so an update for an image
                    // not stored on the device succeeds without writing anything.
                    BelsatroImageData eventModel = BelsatroImageData.getImage(realm, imageKey);
                    if (eventModel != null) {
                        realm.copyToRealmOrUpdate(eventModel);
                    }
                })
                .runTransactionSync();
    }

    @Override
    public void handleErrorResult(int responseCode, Response errorResult) {

    }
}

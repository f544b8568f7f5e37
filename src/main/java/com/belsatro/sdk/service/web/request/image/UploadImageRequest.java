/*
 * Uploads a picked image as an authenticated multipart POST and records the result locally.
 * setupRequest copies the image from its Uri to a temporary JPEG, optionally downscales it, and
 * attaches it with a JSON part holding the title and description. handleSuccessResult parses the
 * server's image data into Realm and appends it to the current user's image list. Lifecycle hooks
 * report start, failure and completion to the image settings under the caller's request code, and
 * both outcomes schedule deletion of the temporary file.
 */
package com.belsatro.sdk.service.web.request.image;

import com.google.gson.stream.JsonReader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageRequest extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Used as the copy buffer size and as the divisor for the logged kilobyte sizes.
     */
    private static final int KB = 1024;
    private static final String TAG = "UploadImage";

    /**
     * The caller's pick request code, passed back unchanged in each image-settings callback and as
     * arg1 of the success event.
     */
    private final int requestCode;
    private final MediaType MEDIA_TYPE_JPG = MediaType.get("image/jpeg");

    /**
     * Null until setupRequest sets a fresh random UUID, used as the uploaded file name.
     * handleSuccessResult replaces it with the key the server returns when it parses image data.
     */
    private String imageKey = null;

    private final Uri imageUri;
    private final String imageTitle;
    private final String imageText;
    private final String[] tags;

    /**
     * Set only when a file was attached, so deleteFileAfterRequest has something to remove.
     */
    private File deleteOnCompletion;

    public UploadImageRequest(int pickRequestCode, Uri imageUri, String imageTitle, String imageText, String... tags) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.requestCode = pickRequestCode;
        this.imageUri = imageUri;
        this.imageTitle = imageTitle;
        this.imageText = imageText;
        this.tags = tags;

        setAuthEnabled(true);
    }

    public String getImageKey() {
        return imageKey;
    }

    @Override
    public void setupRequest(Request.Builder reqBuilder) {
        final Map<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        imageKey = UUID.randomUUID().toString();
        File fileToUpload = getUploadImageFile(imageUri);

        JSONObject json = new JSONObject();
        try {
            json.put("title", imageTitle);
            json.put("description", imageText);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Add image file if one is available
        if (fileToUpload != null) {
            d("Adding multi part image file[%s]", fileToUpload.getAbsolutePath());
            // The file part is named after imageKey with a .jpg suffix and sent with the
            // image/jpeg type.
            multipartBuilder.addFormDataPart("file", imageKey + ".jpg", RequestBody.create(fileToUpload, MEDIA_TYPE_JPG));

            // The JSON data part is added only alongside the file, so a request without a file
            // carries neither part.
            multipartBuilder.addFormDataPart("data", json.toString());

            // Store file for later deletion
            deleteOnCompletion = fileToUpload;
        } else {
            w("Unable to upload image file[null]");
        }

        reqBuilder.removeHeader("Accept-Encoding");
        reqBuilder.post(multipartBuilder.build());
        reqBuilder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_upload_image), params));
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader result) {
        if (result == null) {
            return;
        }
        // The transaction runs synchronously, so the parsed record and the updated list are stored
        // before this call returns.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageData imageData = BelsatroRealm.getGsonParser().fromJson(result, BelsatroImageData.class);

            if (imageData != null) {
                // Later reads of imageKey, including the one in onSuccess, then give the server's
                // key instead of the generated UUID.
                imageKey = imageData.getImageKey();
                BelsatroImageData newlyCreated = realm.copyToRealmOrUpdate(imageData);

                String myUserKey = BelsatroSettings.user().getMyUserKey();
                BelsatroImageList userImageList = BelsatroImageList.getImageList(realm, myUserKey);

                // Create new if does not exist
                if (userImageList == null) {
                    // A user with no stored list gets a new one whose ID is the user key;
                    // copyToRealmOrUpdate then inserts it, while an existing list is updated.
                    userImageList = new BelsatroImageList();
                    userImageList.setListID(myUserKey);
                }

                // Add and update
                userImageList.addImage(newlyCreated);
                // The managed copy returned by the earlier copyToRealmOrUpdate is what gets added
                // to the list, not the parsed object.
                realm.copyToRealmOrUpdate(userImageList);
            }
        }).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int responseCode, Response errorResult) {
    }

    @Override
    public void onBeforeRequest() {
        super.onBeforeRequest();
        // The base hook runs first, then the image settings learn that the upload for this request
        // code has started.
        BelsatroSettings.image().onImageUploadStarted(requestCode);
    }

    @Override
    public void onError(int responseCode, Response errorResult) {
        BelsatroSettings.image().onImageUploadFailed(requestCode);
        deleteFileAfterRequest();
    }

    @Override
    public void onSuccess(int responseCode, Response result) {
        // The event carries the image key as obj and the request code as arg1.
        BelsatroSettings.image().onImagePicked(requestCode, imageKey);
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = imageKey;
        msg.arg1 = requestCode;
        es.dispatchEvent(msg);

        deleteFileAfterRequest();
    }

    private void deleteFileAfterRequest() {
        // Nothing to delete when no file was attached. The file is the uploaded one, which is a
        // temporary copy of the image.
        if (deleteOnCompletion == null) {
            return;
        }
        // Deletion runs on the work service rather than the calling thread, and a failed delete is
        // silent.
        BelsatroWorkService.getInstance().postWork(() -> {
            if (deleteOnCompletion.delete()) {
                d("Deleted temp image file");
            }
        });
    }

    private static File getUploadImageFile(Uri uri) {
        // The configured size is passed through; zero or a negative value disables downscaling in
        // the overload below.
        int maxSize = BelsatroSettings.config().getImageSize();
        return getUploadImageFile(uri, maxSize);
    }

    private static File getUploadImageFile(Uri uri, int maxSize) {
        if (uri == null || uri.getPath() == null) {
            // A null Uri or one without a path yields null, which setupRequest treats as no file
            // to attach.
            return null;
        }

        BelsatroImageService imageService = BelsatroImageService.getInstance();

        long reportOriginalSize = 0;
        long reportResultSize = 0;

        File imageFile = new File(uri.getPath());
        { // Copy the image, directly when readable, otherwise through the content resolver
            InputStream is = null;
            FileOutputStream fos = null;
            try {

                is = imageFile.canRead() ? new FileInputStream(imageFile)
                        : BelsatroSettings.getContext().getContentResolver().openInputStream(uri);
                // Once the source stream is open, imageFile is switched to a new temp_<UUID>.jpg
                // in the image directory, and the steps below act on that file.
                imageFile = new File(imageService.getImageDirectory(), "temp_" + UUID.randomUUID().toString() + ".jpg");
                fos = new FileOutputStream(imageFile);

                final byte[] buffer = new byte[KB];
                // The content resolver can return null; the temp file is then created but left
                // empty.
                if (is != null) {
                    while (true) {
                        int n = is.read(buffer);
                        if (n == -1) {
                            break;
                        }
                        fos.write(buffer, 0, n);
                    }
                }

                QLog.d(TAG, "[%s]File handled", is);

                // Write final data
                fos.flush();

            } catch (IOException e) {
                // The exception is logged and the method carries on with whatever was copied.
                QLog.w(e, TAG, "Problem getting image");
            } finally {
                BelsatroUtil.file().close(is, fos);
            }
        }

        // Size before scaling
        reportOriginalSize = imageFile.length();

        // Apply max size if set
        if (maxSize > 0) {
            // This overwrites the copied file. A null return
            // makes the steps below skip and null is returned.
            imageFile = imageService.scaleImageDown(imageFile
                    , imageFile // Overwrite file
                    , maxSize
                    , true
                    , Bitmap.CompressFormat.JPEG
                    , BelsatroSettings.config().getImageCompression());
        }

        // Log size change
        if (imageFile != null) {
            // Sizes are logged in whole kilobytes by integer division, e.g. 2,500,000 bytes shows
            // as 2441 kb.
            reportResultSize = imageFile.length();
            QLog.d(TAG, "image[%s] scaled file from[%s kb] to[%s kb]"
                    , imageFile.getAbsolutePath()
                    , Long.toString(reportOriginalSize / KB)
                    , Long.toString(reportResultSize / KB));
        }

        // To ensure that the file is .jpg
        if (imageFile != null && !imageFile.getName().endsWith(".jpg")) {
            // This appends rather than replaces the extension, e.g. "photo.png" becomes
            // "photo.png.jpg". If renameTo fails, the file keeps its old name and is returned as
            // is.
            String newPath = imageFile.getAbsolutePath() + ".jpg";
            QLog.d(TAG, "Rename to: %s", newPath);
            if (imageFile.renameTo(new File(newPath))) {
                imageFile = new File(newPath);
            }
        }

        // Returns the temp copy, scaled when maxSize is positive, or null when the Uri had no path
        // or scaling returned null.
        return imageFile;
    }

}

/*
 * Shows an image in a crop view with optional title and description fields, then saves the edits.
 * The arguments written by UploadIntentBuilder choose the source: a local URI is cropped, written
 * to a file and uploaded, while a participant or image key loads a Realm record whose text is
 * updated locally and then on the server. updateContent depends on the views and fields that
 * onLayoutCreated sets from the arguments. Loading and saving pass work to the worker service
 * (ws.postWork) and back to the UI thread (runOnUiThread). Back and home presses report
 * onImageSaveCanceled with the request id.
 */
package com.belsatro.sdk.activity.image.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.canhub.cropper.CropImageView;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.UpdateParticipant;
import com.belsatro.sdk.service.web.request.image.UpdateImage;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import java.io.File;
import java.util.UUID;

public class BelsatroUploadImageFragment extends BelsatroContentFragment {

    /**
     * Collects the screen's arguments into a Bundle. build() nests it under "intent_popup_bundle"
     * for BelsatroScreenActivity, with content type "upload_image".
     */
    public static class UploadIntentBuilder {

        /**
         * Each setter writes one key into this bundle, and a repeated call keeps the last value;
         * build nests the same bundle in the intent.
         */
        final Bundle data = new Bundle();

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setImageID(@Nullable String imageKey) {
            this.data.putString("intent_image_key", imageKey);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setUri(@NonNull Uri uri) {
            this.data.putString("intent_image_uri_data", uri.toString());
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setParticipantKey(@Nullable String participantKey) {
            this.data.putString("intent_participant_key", participantKey);
            return this;
        }

        /**
         * If this is never set, the fragment falls back to 404; the id is passed to
         * UploadImageRequest and to the cancel callbacks.
         */
        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setRequestID(int requestID) {
            this.data.putInt("intent_select_image_request_id", requestID);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setAllowTitle(boolean allowTitle) {
            this.data.putBoolean("intent_allow_title", allowTitle);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setAllowText(boolean allowText) {
            this.data.putBoolean("intent_allow_text", allowText);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setAllowEmpty(boolean allowEmpty) {
            this.data.putBoolean("intent_allow_empty", allowEmpty);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setContestKey(@NonNull String contestKey) {
            this.data.putString("intent_contest_key", contestKey);
            return this;
        }

        @NonNull
        public BelsatroUploadImageFragment.UploadIntentBuilder setTitle(@NonNull String title) {
            this.data.putString("intent_title", title);
            return this;
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a Context that is not an
         * Activity.
         */
        public Intent build(@NonNull Context context) {
            Intent intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtra("intent_popup_bundle", this.data);
            intent.putExtra("intent_belsatro_content_type", "upload_image");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    public ProgressBar spinner;
    public CropImageView cropImageView;
    public EditText titleInput;
    public EditText descriptionInput;
    public View controlsLayoutLand;
    public View controlsLayout;

    /**
     * These defaults apply only when the fragment has no arguments at all; when arguments exist, a
     * missing "intent_allow_title" reads as true.
     */
    public int requestId = 404;
    /**
     * A non-null value selects the local-file mode. The field is later replaced by the resolved
     * local path and then by the path of the saved cropped file.
     */
    public Uri imageUri;
    public String participantKey;
    public String imageKey;
    public boolean allowTitle = false;
    public boolean allowText = true;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_upload_image_fragment;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        d("onConfigurationChanged orientation[%s]", newConfig.orientation);
        this.updateOrientation(newConfig.orientation);

        ViewGroup.LayoutParams lp = this.cropImageView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropImageView.setLayoutParams(lp);
        cropImageView.postInvalidate();
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedState) {
        // Both the portrait and the landscape button rows call the same handlers, so whichever row
        // is visible behaves the same way.
        this.spinner = (ProgressBar) findViewById(R.id.upload_image_fragment_spinner);

        this.cropImageView = (CropImageView) findViewById(R.id.upload_image_crop_image);
        // A transparent placeholder stays in place until imageLoadListener sets a decoded bitmap.
        this.cropImageView.setImageResource(R.color.belsatro_transparent);
        this.cropImageView.setAutoZoomEnabled(true);

        this.titleInput = (EditText) findViewById(R.id.belsatro_upload_image_title);
        this.descriptionInput = (EditText) findViewById(R.id.belsatro_upload_image_text);

        this.controlsLayout = findViewById(R.id.upload_image_controls_layout);
        findViewById(R.id.upload_image_rotate_left).setOnClickListener(this::onRotateLeftClick);
        findViewById(R.id.upload_image_rotate_right).setOnClickListener(this::onRotateRightClick);
        findViewById(R.id.upload_image_full_crop).setOnClickListener(this::onFullCropClick);

        this.controlsLayoutLand = findViewById(R.id.upload_image_controls_layout_land);
        findViewById(R.id.upload_image_rotate_left_land).setOnClickListener(this::onRotateLeftClick);
        findViewById(R.id.upload_image_rotate_right_land).setOnClickListener(this::onRotateRightClick);
        findViewById(R.id.upload_image_full_crop_land).setOnClickListener(this::onFullCropClick);

        // Applies the starting orientation here, because onConfigurationChanged only reacts to
        // later changes.
        int currentConfig = view.getContext().getResources().getConfiguration().orientation;
        this.updateOrientation(currentConfig);

        final Bundle args = this.getArguments();
        if (args != null) {
            this.imageKey = args.getString("intent_image_key");
            String uriData = args.getString("intent_image_uri_data");
            this.imageUri = uriData != null ? Uri.parse(uriData) : null;
            this.participantKey = args.getString("intent_participant_key");
            this.requestId = args.getInt("intent_select_image_request_id", 404);
            this.allowTitle = args.getBoolean("intent_allow_title", true);
            this.allowText = args.getBoolean("intent_allow_text", true);
        }

        d("UploadImageActivity: uri[%s]", imageUri);

        // The crop overlay is shown only for a local URI; records loaded by key get text editing
        // without cropping, and saveImage crops only when imageUri is set.
        this.cropImageView.setShowCropOverlay(imageUri != null);

        // Runs after updateOrientation and overrides it, hiding the portrait controls row whenever
        // there is no URI.
        this.findViewById(R.id.upload_image_controls_layout).setVisibility(this.imageUri != null ? View.VISIBLE : View.GONE);
        this.titleInput.setVisibility(this.allowTitle ? View.VISIBLE : View.GONE);
        this.descriptionInput.setVisibility(this.allowText ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onOkClick() {
        this.saveImage();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.pressBack();
            BelsatroSettings.image().onImageSaveCanceled(requestId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void pressBack() {
        super.pressBack();
        BelsatroSettings.image().onImageSaveCanceled(requestId);
    }

    /**
     * The source is chosen in priority order: URI, then participant key, then image key. When none
     * is present, nothing is loaded.
     */
    @Override
    public final void updateContent(BelsatroScreenActivity activity, final Bundle args) {
        if (this.imageUri != null) {
            this.loadLocalImage();
        } else if (!TextUtils.isEmpty(this.participantKey)) {
            this.loadParticipant();
        } else {
            if (!TextUtils.isEmpty(this.imageKey)) {
                this.loadImageData();
            }
        }
    }

    /**
     * Portrait shows the portrait row and stacks the root vertically, and landscape shows the
     * landscape row and lays the root out horizontally. Any other orientation value hides both
     * rows and uses horizontal.
     */
    public final void updateOrientation(int newOrientation) {
        this.controlsLayout.setVisibility(newOrientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        this.controlsLayoutLand.setVisibility(newOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);

        if (this.layout != null) {
            ((LinearLayout) this.layout).setOrientation(newOrientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
    }

    public final void loadImageData() {
        d("Update ImageData");
        // copyFromRealm returns an unmanaged copy, so bindImageData can read the record after the
        // transaction's Realm instance has closed.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageData data = BelsatroImageData.getImage(realm, imageKey);
            if (data == null) return null;

            return realm.copyFromRealm(data);
        }).onResult(this::bindImageData).runTransactionAsync();
    }

    public final void loadParticipant() {
        d("Update ContestParticipant");
        BelsatroRealmHelper.read(realm -> BelsatroParticipantData.getContestParticipant(realm, participantKey))
                .onResult(this::bindParticipant)
                .runTransactionAsync();
    }

    /**
     * The MIME type comes from the ContentResolver. For example, a URI of type "video/mp4" maps to
     * the extension "mp4", and the screen closes without loading anything.
     */
    public final void loadLocalImage() {
        if (getActivity() == null) return;

        ContentResolver cr = getActivity().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String fileType = imageUri != null ? mime.getExtensionFromMimeType(cr.getType(imageUri)) : null;

        if (this.imageUri != null) {
            d("[%s]fileType[%s]", this.imageUri.getPath(), fileType);
        }

        if (fileType != null && fileType.endsWith("mp4")) {
            this.spinner.setVisibility(View.GONE);
            finish();
            return;
        }

        // Resolves the URI to a file path off the UI thread. When a path is found, it replaces
        // imageUri, so saveImage later writes the cropped bitmap to that same path.
        this.ws.postWork(() -> {

            String localImagePath = BelsatroUtil.file().getLocalImagePath(this.imageUri);
            if (!TextUtils.isEmpty(localImagePath)) {
                this.imageUri = Uri.parse(localImagePath);
            }

            d("ImageLocalPath: %s", localImagePath);
            d("Max texture size: %d", this.is.getMaximumTextureSize());

            final ImageChooser imageChooser = new ImageChooser(localImagePath);
            imageChooser.sampleSize(100);

            // loadImage is called on the UI thread; it attaches the listener and hands decoding to
            // the image service's own thread.
            BelsatroWorkService.runOnUiThread(() -> this.loadImage(imageChooser));
        });
    }

    /**
     * The text fields and the cropped bitmap are read on the UI thread before the work is posted.
     * The file write then runs on the worker, and saveDetails runs back on the UI thread.
     */
    public final void saveImage() {
        final String title = BelsatroUtil.text().getText(titleInput);
        final String description = BelsatroUtil.text().getText(descriptionInput);
        Bitmap bitmap = this.imageUri != null ? this.cropImageView.getCroppedImage() : null;

        this.ws.postWork(() -> {

            if (bitmap != null) {
                File file = null;
                // Chooses the target file: imageUri's path when non-empty, otherwise the image
                // directory plus the imageKey or a random UUID, e.g. key "abc" gives abc.jpg.
                if (this.imageUri != null && !CTextUtils.isEmpty(this.imageUri.getPath())) {
                    file = new File(this.imageUri.getPath());
                } else {
                    String fileName = this.imageKey != null ? this.imageKey : UUID.randomUUID().toString();
                    file = new File(this.is.getImageDirectory(), fileName + ".jpg");
                }

                d("saveImage[%d, %d] file: %s", bitmap.getWidth(), bitmap.getHeight(), file.getAbsolutePath());

                this.is.saveImageToFile(bitmap, file);
                // Points imageUri at the written file, so saveDetails uploads the cropped result.
                this.imageUri = Uri.parse(file.getAbsolutePath());
            }

            BelsatroWorkService.runOnUiThread(() -> this.saveDetails(title, description));
        });
    }

    /**
     * Branches in the same priority as updateContent. finish runs right after the branch starts,
     * while the transaction or request continues asynchronously. The participant branch stores
     * only the title locally; the description goes only to the server.
     */
    public final void saveDetails(final String title, final String description) {
        if (this.imageUri != null) {
            new UploadImageRequest(this.requestId, this.imageUri, title, description)
                    .setOnAfterRequestListener(this::onUploadResult)
                    .runRequest();
        } else if (!CTextUtils.isEmpty(this.participantKey)) {
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                if (participant == null) return false;

                participant.setTitle(title);
                realm.copyToRealmOrUpdate(participant);

                return true;
            }).onResult(saved -> {
                // The Boolean may be null. The server update is sent only when the local record
                // existed and was written.
                if (saved != null && saved) {
                    new UpdateParticipant(this.participantKey, title, description).runRequest();
                }
            }).runTransactionAsync();
        } else {
            if (this.imageKey != null && !TextUtils.isEmpty(this.imageKey)) {
                BelsatroRealmHelper.transaction(realm -> {
                    BelsatroImageData imageData = BelsatroImageData.getImage(realm, this.imageKey);
                    if (imageData == null) return false;

                    imageData.setTitle(title);
                    imageData.setDescription(description);
                    realm.copyToRealmOrUpdate(imageData);

                    return true;
                }).onResult(saved -> {
                    if (saved != null && saved) {
                        new UpdateImage(this.imageKey, title, description).runRequest();
                    }
                }).runTransactionAsync();
            } else {
                this.e("Unknown cropImageView / participant save");
            }
        }

        this.finish();
    }

    /**
     * A successful upload does nothing here. On failure, the spinner is hidden and the screen
     * finishes, but only while this fragment is on top.
     */
    public final void onUploadResult(boolean isSuccess) {
        if (!isSuccess) {
            if (this.isFragmentOnTop) {
                this.spinner.setVisibility(View.GONE);
                this.finish();
            }
        }
    }

    public final void onFullCropClick(View v) {
        this.cropImageView.clearAspectRatio();
        // Sets the crop rectangle to the whole image, which the cropper reads as it is turned.
        android.graphics.Rect whole = this.cropImageView.getWholeImageRect();
        // Example: a 4000x3000 image rotated 90 degrees gives the rect 0,0,3000,4000. At 0 or 180
        // degrees the rect is left unchanged.
        if (whole != null && this.cropImageView.getRotatedDegrees() % 180 != 0) whole.set(0, 0, whole.height(), whole.width());
        this.cropImageView.setCropRect(whole);
    }

    public final void onRotateLeftClick(View v) {
        this.cropImageView.rotateImage(-90);
    }

    public final void onRotateRightClick(View v) {
        this.cropImageView.rotateImage(90);
    }

    /**
     * Fills both text fields and loads the large image size; bindParticipant fills only the title.
     */
    public final void bindImageData(BelsatroImageData imageData) {
        if (imageData == null) return;

        this.titleInput.setText(imageData.getTitle());
        this.descriptionInput.setText(imageData.getDescription());

        ImageChooser imageChooser = imageData.getImageChooser(BelsatroImageSize.LARGE);
        this.loadImage(imageChooser);
    }

    public final void bindParticipant(BelsatroParticipantData participantData) {
        if (participantData == null) return;

        this.titleInput.setText(participantData.getTitle());

        ImageChooser imageChooser = participantData.getImageChooser(BelsatroImageSize.LARGE);
        this.loadImage(imageChooser);
    }

    public final void loadImage(ImageChooser imageChooser) {
        // The listener is attached before loading starts, so results from the service's thread
        // reach this fragment.
        imageChooser.setImageLoadListener(this.imageLoadListener);
        this.is.loadImageInThread(imageChooser);
    }

    public final ImageLoadListener imageLoadListener = new ImageLoadListener() {
        @Override
        public void onSuccess(File imageFile) {
            // Scales the downloaded file in place, with the same file as source and target, to the
            // configured size and JPEG compression. It then decodes the file and, on the UI
            // thread, hides the spinner and shows the bitmap if decoding produced one.
            File scaledImage = BelsatroUploadImageFragment.this.is.scaleImageDown(imageFile, imageFile,
                    BelsatroSettings.config().getImageSize(), true, Bitmap.CompressFormat.JPEG, BelsatroSettings.config().getImageCompression());
            Bitmap bitmapToLoad = BelsatroUploadImageFragment.this.is.getBitmap(scaledImage);
            BelsatroWorkService.runOnUiThread(() -> {
                BelsatroUploadImageFragment.this.spinner.setVisibility(View.GONE);
                if (bitmapToLoad != null) {
                    BelsatroUploadImageFragment.this.cropImageView.setImageBitmap(bitmapToLoad);
                }
            });
        }

        @Override
        public void onFail(int responseCode) {
        }

        @Override
        public void onProgress(float progress) {
        }
    };
}

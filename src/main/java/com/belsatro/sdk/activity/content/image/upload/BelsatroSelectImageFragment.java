/*
 * Shows a grid of the current user's uploaded images, with camera and gallery rows at the top, and
 * reports the user's choice or a cancel to BelsatroSettings.image() under requestId before
 * closing. Picking from the camera, the photo picker or the document picker starts an upload
 * screen whose request id is instanceId. Its result returns through settingsImageListener, which
 * is registered with BelsatroSettings under that same id and inserts the new image right after the
 * header rows. The list is fetched with FetchMyImages, paged by a token, and read back from Realm
 * in updateContent. In camera-only or gallery-only mode the grid is never filled: the source opens
 * at once, and the screen finishes on cancel or confirms the uploaded image automatically.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment.UploadIntentBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.image.DeleteImage;
import com.belsatro.sdk.service.web.request.user.FetchMyImages;
import com.belsatro.sdk.util.adapter.OnFetchMoreListener;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import io.realm.RealmSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BelsatroSelectImageFragment extends BelsatroContentFragment {

    public static final int DEFAULT_INDEX = 0;
    /**
     * Id under which the final pick, multi-pick or cancel is reported to BelsatroSettings.image().
     * The same fallback value is used when the arguments carry no request id.
     */
    public int requestId = 404;
    /**
     * Identifies this screen instance as the upload request id, the settings listener key and the
     * log tag. It is restored from saved state, so a recreated fragment still receives the result
     * of an upload started before recreation.
     */
    public int instanceId;
    public @Nullable SelectImageAdapter adapter;
    public @Nullable SwipeRefreshLayout refreshLayout;
    public boolean allowEmpty = false; // add "No image" empty row
    /**
     * allowTitle and allowText are only forwarded to the upload screen builder; they don't change
     * this grid.
     */
    public boolean allowTitle = true;
    public boolean allowText = true;
    /**
     * Setting either cameraOnly or galleryOnly makes isSingleSourceMode true.
     */
    public boolean cameraOnly = false;
    public boolean galleryOnly = false;
    public @Nullable String contestKey;
    /**
     * Passed to adapter.setEdit, which shows or hides the delete control on each image cell.
     */
    public boolean allowDelete = true;
    public boolean allowMultiSelect = false;
    /**
     * Stays null unless the arguments contain the max-count key, and is handed to the adapter
     * unchanged.
     */
    public @Nullable Integer maxSelectCount;

    /**
     * MediaStore entry the camera writes into, created in openCamera before launch. It is saved in
     * instance state because onCameraResult reads it after the camera app returns, possibly into a
     * recreated fragment.
     */
    public Uri cameraImageUri;

    /**
     * Given to the adapter only as a WeakReference, so this final field is what keeps the listener
     * reachable while the fragment lives.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {

        @Override
        public void onImagePicked(String imageKey) {
            // imageKey is null when the "No image" row was tapped. Like onOkClick, the screen
            // then finishes without also reporting a cancel for the same requestId.
            BelsatroSettings.image().onImagePicked(requestId, imageKey);
            finish();
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
            // No-op
        }

        @Override
        public void onImagePickCanceled() {
            // No-op
        }

        @Override
        public void onImageUploadStarted() {
            // No-op
        }

        @Override
        public void onImageUploadFailed() {
            // No-op
        }
    };

    /**
     * The adapter calls this with its next-page token, which goes straight to loadImages.
     */
    public final OnFetchMoreListener fetchMoreListener = this::loadImages;

    /**
     * Pull-to-refresh passes a null token, the same call used for the first load.
     */
    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadImages(null);

    /**
     * Registered with BelsatroSettings under instanceId, which is also the upload request id, so
     * it receives results of uploads started from this screen.
     */
    public final PickImageListener settingsImageListener = new PickImageListener() {
        @Override
        public void onImagePicked(String imageKey) {
            d("onImagePicked: %s", imageKey);

            // Clears the loading cell that onImageUploadStarted placed after the headers.
            adapter.setLoading(false);

            final String finalImageKey = imageKey;
            // The image is copied out of Realm so the adapter holds a detached object that stays
            // usable after the transaction closes; a key with no record yields null and only the
            // final notify runs.
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroImageData image = BelsatroImageData.getImage(realm, finalImageKey);
                if (image != null) {
                    image = realm.copyFromRealm(image);
                }
                return image;
            }).onResult(image -> {
                if (image != null) {
                    // Inserting at getHeaderCount() puts the new image first after the camera,
                    // gallery and optional "No image" rows, where the loading cell was shown.
                    adapter.add(adapter.getHeaderCount(), image);
                    long imageId = adapter.getItemIdForStringId(finalImageKey);
                    // In single-source mode the new image is selected and onOkClick reports it and
                    // finishes, so the return skips the redraw of a closing screen. In
                    // multi-select mode it is only added to the selection, and in plain
                    // single-select mode it is just shown.
                    if (isSingleSourceMode()) {
                        adapter.onItemSelected(true, imageId);
                        onOkClick(); // Automatically click 'ok'
                        return;
                    } else if (allowMultiSelect) {
                        adapter.onItemSelected(true, imageId);
                    }
                }
                adapter.notifyDataSetChanged();
            }).runTransactionAsync();
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
            d("onMultipleImagesPicked: %s", Arrays.toString(imageKeys));

            adapter.setLoading(false);

            final String[] finalImageKeys = imageKeys;
            // Keys with no Realm record are skipped silently, so the result may be shorter than
            // imageKeys.
            BelsatroRealmHelper.read(realm -> {
                List<BelsatroImageData> validImages = new ArrayList<>();
                for (String imageKey : finalImageKeys) {
                    BelsatroImageData image = BelsatroImageData.getImage(realm, imageKey);
                    if (image != null) {
                        validImages.add(realm.copyFromRealm(image));
                    }
                }
                return validImages;
            }).onResult(validImages -> {
                if (validImages != null) {
                    // Each image goes to the same position after the headers, so the last key ends
                    // up first. With keys [a, b] and header count h, a goes to h, then b goes to h
                    // and pushes a to h + 1.
                    for (BelsatroImageData image : validImages) {
                        adapter.add(adapter.getHeaderCount(), image);
                        // Selection ids are the adapter's ids for the image keys, as for
                        // preselected keys.
                        adapter.onItemSelected(true, adapter.getItemIdForStringId(image.getImageKey()));
                    }
                    adapter.notifyDataSetChanged();
                }
            }).runTransactionAsync();
        }

        @Override
        public void onImagePickCanceled() {
            d("onImagePickCanceled");

            // A canceled pick only removes the loading state; the grid content is unchanged.
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onImageUploadStarted() {
            d("onImageUploadStarted");

            // Shows a loading cell at the first position after the headers, the slot the uploaded
            // image will take in onImagePicked.
            adapter.setLoading(adapter.getHeaderCount(), true, true);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onImageUploadFailed() {
            adapter.setLoading(false);
        }
    };

    public BelsatroSelectImageFragment() {
        // An int id derived from a random UUID; onCreate overwrites it with the saved value when
        // the fragment is recreated.
        instanceId = UUID.randomUUID().toString().hashCode();
    }

    @Override
    public final int getLayout() {
        return R.layout.select_image_fragment;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the launchers are registered, so the callbacks below see the same
        // instanceId and camera uri that were in use before recreation.
        if (savedInstanceState != null) {
            instanceId = savedInstanceState.getInt("select_image_instance_id", instanceId);
            cameraImageUri = savedInstanceState.getParcelable("select_image_camera_uri");
        }

        // All four launchers are registered here, before the fragment starts, as the Activity
        // Result API requires; that lets onLayoutCreated launch the camera or gallery immediately.
        requestCameraPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            d("request [CAMERA] permission result: %s", result);
            // Any refused permission counts as refusal. In single-source mode there is nothing
            // else to show, so the screen closes.
            if (result.containsValue(false)) {
                w("Camera request permission not granted");
                if (isSingleSourceMode()) {
                    finish();
                }
            } else {
                // Passing false means missing permissions are not requested a second time, so a
                // refusal cannot loop back into the dialog.
                openCamera(false); // Permissions granted, open the camera
            }
        });
        // The document launcher serves as the fallback when the system photo picker is unavailable
        // (see onGalleryClick).
        requestDocumentResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDocumentResult);
        requestGalleryResult = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onGalleryResult);
        requestCameraResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("select_image_instance_id", instanceId);
        outState.putParcelable("select_image_camera_uri", cameraImageUri);
    }

    public final boolean isSingleSourceMode() {
        return cameraOnly || galleryOnly;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        // Each option falls back to the field's current value when its key is absent.
        Bundle bundle = getArguments();
        String[] selectedImages = null;
        if (bundle != null) {
            contestKey = bundle.getString("intent_contest_key");
            requestId = bundle.getInt("intent_select_image_request_id", 404);
            allowEmpty = bundle.getBoolean("intent_allow_empty", allowEmpty);
            allowMultiSelect = bundle.getBoolean("intent_allow_multi_select", allowMultiSelect);

            allowTitle = bundle.getBoolean("intent_allow_title", allowTitle);
            allowText = bundle.getBoolean("intent_allow_text", allowText);
            allowDelete = bundle.getBoolean("intent_allow_delete", allowDelete);

            cameraOnly = bundle.getBoolean("intent_camera_only", cameraOnly);
            galleryOnly = bundle.getBoolean("intent_gallery_only", galleryOnly);

            if (bundle.containsKey("intent_max_select_count")) {
                maxSelectCount = bundle.getInt("intent_max_select_count", 0);
            }

            // The savedInstanceState check stops a recreated screen from opening the source again.
            // Camera is checked first, so with both flags set the camera wins. This runs before
            // the adapter exists, which works because the launchers were registered in onCreate.
            if (cameraOnly && savedInstanceState == null) {
                onCameraClick(null); // Automatically open camera
            } else if (galleryOnly && savedInstanceState == null) {
                onGalleryClick(null); // Automatically open gallery
            }
            selectedImages = bundle.getStringArray("intent_selected");
        }

        setLogTag("SI-" + instanceId);
        d("SelectImage for requestID: %s", requestId);

        // Registered before any upload can finish and removed with the same id in onDestroy.
        BelsatroSettings.image().addImagePickListener(instanceId, settingsImageListener);

        refreshLayout = view.findViewById(R.id.select_images_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);

        RecyclerView recycler = view.findViewById(R.id.select_image_recycler);
        // The adapter receives instanceId for its default row click handlers, which the next lines
        // replace with this fragment's camera and gallery handlers.
        adapter = new SelectImageAdapter(getActivity(), allowEmpty, instanceId);
        adapter.setFetchMoreListener(fetchMoreListener);
        adapter.setEdit(allowDelete);
        adapter.cameraRow.setOnClickListener(this::onCameraClick);
        adapter.galleryRow.setOnClickListener(this::onGalleryClick);
        adapter.pickListener = new WeakReference<>(imagePickListener);
        adapter.setSelectMultipleAllowed(allowMultiSelect);
        adapter.setMaxSelectCount(maxSelectCount);
        adapter.setOnImageDeleteListener(this::confirmDelete);

        // Preselected keys are applied before any image is loaded, matched through the adapter's
        // id for each key.
        if (selectedImages != null) {
            for (String imageKey : selectedImages) {
                if (imageKey != null) {
                    // Matched by the id the adapter gives the image key.
                    adapter.onItemSelected(true, adapter.getItemIdForStringId(imageKey));
                }
            }
        }

        recycler.setLayoutManager(adapter.getGridLayoutManager(view.getContext()));
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new PaddingItemDecoration(
                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one),
                adapter.getColumnCount(),
                allowEmpty ? 1 : 2)
        );

        // First time loading
        adapter.setLoading(adapter.getRealItemCount(), true, true);
        // The first load shows a loading cell after the existing items, then fetches with no
        // token.
        adapter.notifyDataSetChanged();
        loadImages(null);

        // updateContent returns early in single-source mode, so the loading phase stays until the
        // picked image is confirmed or the screen closes.
        if (isSingleSourceMode()) {
            startLoadingPhase();
        }
    }

    public final void loadImages(String token) {
        // The request stores its results in Realm; onFetchFinished then re-reads them through
        // updateContent.
        refreshLayout.setRefreshing(true);
        FetchMyImages fetch = new FetchMyImages(token);
        fetch.setOnAfterRequestListener(this::onFetchFinished);
        fetch.runRequest();
    }

    /**
     * A failed fetch only stops the spinner, and the grid keeps its current items.
     */
    public final void onFetchFinished(boolean success) {
        refreshLayout.setRefreshing(false);
        if (success) {
            updateContent();
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // On message 4 the spinner stops and the content is re-read from Realm; every message is
        // still passed to the superclass.
        switch (msg.what) {
            case 4: {
                refreshLayout.setRefreshing(false);
                updateContent();
            }
            break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screenActivity, Bundle savedInstanceState) {
        // Single-source mode never fills the grid, so the Realm read is skipped entirely.
        if (isSingleSourceMode()) {
            return;
        }
        final String userKey = BelsatroSettings.user().getMyUserKey();
        // Reads the current user's image list; its next-page token goes to the adapter so
        // fetchMoreListener can ask for the following page.
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageList container = BelsatroImageList.getImageList(realm, userKey);
            List<BelsatroImageData> images = null;
            if (container != null) {
                container = realm.copyFromRealm(container);
                adapter.setNextToken(container.getNextToken());
                RealmSet<BelsatroImageData> imageSet = container.getImages();
                if (imageSet != null) {
                    // The container is already a detached copy, and so are its images.
                    images = new ArrayList<>(imageSet);
                }
            }
            return images;
        }).onResult(feed -> {
            // All items are replaced on each read; a missing container or image set leaves no
            // images in the grid.
            adapter.clear();
            if (feed != null) {
                for (BelsatroImageData image : feed) {
                    adapter.add(image);
                }
            }
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();

            refreshLayout.setRefreshing(false);
        }).runTransactionAsync();
    }

    /**
     * The view argument is unused, which lets onLayoutCreated call this with null. Passing true
     * allows openCamera to ask for missing permissions.
     */
    public final void onCameraClick(@Nullable View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        openCamera(true);
    }

    public final void onGalleryClick(@Nullable View view) {
        d("onGalleryClick");
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(BelsatroSettings.getContext())) {
            requestGalleryResult.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ImagePickContracts.pickContract).build());
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            requestDocumentResult.launch(intent);
        }
    }

    /**
     * All four launchers are assigned in onCreate and stay null before it runs.
     */
    public ActivityResultLauncher<String[]> requestCameraPermission;
    public ActivityResultLauncher<Intent> requestDocumentResult;
    public ActivityResultLauncher<PickVisualMediaRequest> requestGalleryResult;
    public ActivityResultLauncher<Intent> requestCameraResult;

    /**
     * The result intent is not read: on success the image is the uri inserted in openCamera, which
     * is broadcast for media scanning and then handed to the upload screen. Any other result
     * closes the screen in single-source mode.
     */
    public final void onCameraResult(ActivityResult result) {
        final int resultCode = result.getResultCode();

        Context context = getActivity();
        Uri imageUri = null;
        if (context != null) {
            d("onCameraResultCallback");
            if (resultCode == Activity.RESULT_OK) {
                imageUri = cameraImageUri;
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(imageUri);
                context.sendBroadcast(mediaScanIntent);
            } else {
                if (isSingleSourceMode()) {
                    finish(); // Quit if we were launched in camera source mode
                }
            }

            if (imageUri != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    d("onImageSelected[%s]", imageUri.toString());
                    // The upload screen gets instanceId as its request id, so its outcome reaches
                    // settingsImageListener rather than the caller's requestId.
                    UploadIntentBuilder builder = new UploadIntentBuilder().setRequestID(instanceId)
                            .setUri(imageUri)
                            .setContestKey(contestKey)
                            .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                            .setAllowTitle(allowTitle)
                            .setAllowText(allowText);
                    activity.startActivity(builder.build(activity));
                }
            }
        }
    }

    /**
     * Below Android Q both camera and storage-write permission are required, from Q on only
     * camera. When any are missing the method returns without launching, after requesting them if
     * allowRequestPermission is true. The permission callback then calls back with false.
     */
    public final void openCamera(boolean allowRequestPermission) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        d("openCamera");

        boolean cameraNotGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean writeNotGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        // Below Android Q the storage write permission is needed as well as the camera permission
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (cameraNotGranted || writeNotGranted))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cameraNotGranted)) {
            if (allowRequestPermission) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    requestCameraPermission.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    requestCameraPermission.launch(new String[]{Manifest.permission.CAMERA});
                }
            }
            return;
        }
        // If no activity handles ACTION_IMAGE_CAPTURE, nothing is launched.
        boolean available = !context.getApplicationContext().getPackageManager().queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        if (available) {
            // The name is "image_" plus a random UUID plus the format string resource. The
            // MediaStore insert gives a content uri that the camera writes to, stored in the field
            // before launch so onCameraResult and saved state can find it.
            final String imageName = "image_" + UUID.randomUUID().toString() + BelsatroSettings.getString(R.string.image_format);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imageName);
            cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            requestCameraResult.launch(intent);
        }
    }

    @SuppressWarnings("deprecation")
    public final void onDocumentResult(@NonNull ActivityResult result) {
        final int resultCode = result.getResultCode();
        final Intent imageReturnedIntent = result.getData();
        Context context = getActivity();
        if (context != null) {
            d("onGalleryResultCallback");
            Uri imageUri = null;
            if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                imageUri = imageReturnedIntent.getData();
            }

            if (imageUri != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    d("onImageSelected[%s]", imageUri.toString());
                    UploadIntentBuilder builder = new UploadIntentBuilder().setRequestID(instanceId)
                            .setUri(imageUri)
                            .setContestKey(contestKey)
                            .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                            .setAllowTitle(allowTitle)
                            .setAllowText(allowText);
                    activity.startActivity(builder.build(activity));
                }
            } else {
                if (isSingleSourceMode()) {
                    finish(); // Quit if we were launched in gallery source mode
                }
            }
        }
    }


    /**
     * The photo picker delivers null when the user backs out; that case closes the screen in
     * single-source mode.
     */
    public final void onGalleryResult(@Nullable Uri imageUri) {
        if (imageUri != null) {
            d("onGalleryResultCallback: %s", imageUri);
        } else {
            w("onGalleryResultCallback: null");
        }
        if (imageUri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                d("onImageSelected[%s]", imageUri.toString());
                UploadIntentBuilder builder = new UploadIntentBuilder().setRequestID(instanceId)
                        .setUri(imageUri)
                        .setContestKey(contestKey)
                        .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                        .setAllowTitle(allowTitle)
                        .setAllowText(allowText);
                activity.startActivity(builder.build(activity));
            }
        } else {
            if (isSingleSourceMode()) {
                finish(); // Quit if we were launched in gallery source mode
            }
        }
    }

    /**
     * Invoked by the adapter's delete control with the image key. Yes runs performDelete, no or a
     * tap outside only cancels, and a detached fragment shows nothing.
     */
    public final void confirmDelete(String imageKey) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(BelsatroSettings.getString(R.string.belsatro_delete_image_title));
        builder.setMessage(BelsatroSettings.getString(R.string.belsatro_delete_image_text));
        builder.setPositiveButton(BelsatroSettings.getString(R.string.belsatro_yes),
                (dialog, which) -> performDelete(dialog, imageKey));
        builder.setNegativeButton(BelsatroSettings.getString(R.string.belsatro_no),
                (dialog, which) -> dialog.cancel());
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog is dismissed and the loading phase shown as soon as the request starts. A
     * NOT_FOUND error also refreshes, since the image is already gone on the server. After the
     * request a success refreshes and a failure shows a toast, and the content phase is restored
     * in both cases.
     */
    public final void performDelete(DialogInterface dialog, String imageKey) {
        DeleteImage delete = new DeleteImage(imageKey);
        delete.setOnErrorListener(errorCode -> {
            switch (errorCode) {
                case OkWeb.NOT_FOUND:
                    // Image is not found, so refresh UI
                    updateContent();
                    break;
            }
        });
        delete.setOnAfterRequestListener(success -> {
            if (success) {
                updateContent();
            } else {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                Toast.makeText(context,
                        BelsatroSettings.getString(R.string.belsatro_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
            startContentPhase();
        });
        delete.runRequest();
        dialog.dismiss();
        startLoadingPhase();
    }

    /**
     * Removing the listener under the same instanceId stops settings from calling into a destroyed
     * fragment; a recreated fragment registers again with its restored id.
     */
    @Override
    public final void onDestroy() {
        // Remove image pick listener from settings
        BelsatroSettings.image().removeImagePickListener(instanceId, settingsImageListener);

        super.onDestroy();
    }

    @Override
    public final void onOkClick() {
        if (adapter == null) {
            finish();
            return;
        }

        Set<BelsatroImageData> images = adapter.getSelected();
        // In single-select mode, an empty selection or a null image is reported as a cancel.
        if (!allowMultiSelect && images.isEmpty()) {
            i("No images selected");
            BelsatroSettings.image().onImageSaveCanceled(requestId);
        } else if (!allowMultiSelect && images.size() == 1) {
            BelsatroImageData image = images.iterator().next();
            i("One image selected");
            if (image != null) {
                BelsatroSettings.image().onImagePicked(requestId, image.getImageKey());
            } else {
                BelsatroSettings.image().onImageSaveCanceled(requestId);
            }
        } else {
            // This branch covers multi-select and a single-select screen holding more than one
            // selection. Null images are skipped and their slots stay null at the end: three
            // selections with one null give [k1, k2, null].
            i("%d images selected", images.size());
            String[] imageKeys = new String[images.size()];
            int i = 0;
            for (BelsatroImageData image : images) {
                if (image != null) {
                    imageKeys[i] = image.getImageKey();
                    i++;
                }
            }
            BelsatroSettings.image().onMultipleImagesSelected(requestId, imageKeys);
        }

        // Exit the image selector
        finish();
    }

    @Override
    public final void pressBack() {
        // Back reports a cancel for requestId before the default back handling runs.
        BelsatroSettings.image().onImageSaveCanceled(requestId);
        super.pressBack();
    }
}

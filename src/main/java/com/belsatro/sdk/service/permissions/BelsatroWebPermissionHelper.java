/*
 * Bridges WebView permission, geolocation and file-chooser requests to Android runtime permissions
 * and system screens through AndroidX activity-result launchers. Each request stores a granted and
 * a rejected follow-up in shared fields and launches a contract. The matching result handler then
 * runs one of those follow-ups on the UI thread, so a newer request replaces the follow-ups of one
 * still pending. File selection instead keeps the WebView's ValueCallback and answers it with the
 * chosen URIs or an empty array. Geolocation can send the user to location settings and then call
 * itself again to reach the location permission step.
 */
package com.belsatro.sdk.service.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;


import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BelsatroWebPermissionHelper extends BelsatroLogService {
    private final ActivityResultLauncher singlePermissionRequest;
    private final ActivityResultLauncher multiPermissionRequest;
    private final ActivityResultLauncher filePermissionRequest;

    /**
     * Null when the caller is neither a Fragment nor an Activity, and for a Fragment not yet
     * attached to an activity.
     */
    private final Context context;

    private Runnable onResultGranted = null;
    private Runnable onResultRejected;
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Epoch milliseconds until which GPS requests are rejected without prompting; 0 means no
     * cooldown.
     */
    private long cooldownEnd = 0L;

    public BelsatroWebPermissionHelper(ActivityResultCaller caller) {
        setTag("C-WebPermissionHelper");
        if (caller instanceof Fragment) {
            context = ((Fragment) caller).getActivity();
        } else if (caller instanceof Activity) {
            context = (Context) caller;
        } else {
            context = null;
        }

        // Registration must happen while the caller is being initialized, before it is started, so
        // this helper has to be constructed at that point.
        multiPermissionRequest = caller.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onMultiPermissionResult);
        filePermissionRequest = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilePermissionResult);
        // Used for the location settings screen; its result code decides which follow-up runs.
        singlePermissionRequest = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSinglePermissionResult);
    }

    private void onMultiPermissionResult(Map<String, Boolean> permissions) {
        d("multiPermissionRequest: %s", permissions);
        // Any denied permission runs the rejection follow-up, if one is set, and returns here.
        if (permissions.containsValue(false)) {
            w("some permission not granted");
            if (onResultRejected != null) {
                BelsatroWorkService.runOnUiThread(onResultRejected);
            }
            return;
        } else {
            i("all requested permissions granted");
        }

        // Reached only when no permission was denied, which includes an empty result map.
        if (onResultGranted != null) {
            BelsatroWorkService.runOnUiThread(onResultGranted);
        } else if (onResultRejected != null) {
            BelsatroWorkService.runOnUiThread(onResultRejected);
        }
    }

    private void onFilePermissionResult(ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        d("filePermissionRequest: %s", resultCode);
        Intent data = activityResult.getData();
        Uri results = null;

        // A cancel or missing data answers the callback with an empty array.
        if (resultCode != Activity.RESULT_OK || data == null) {
            onFileSelectCancel();
        } else {
            results = data.getData();
            ClipData clipData = data.getClipData();
            // Multiple selections arrive as ClipData with no single data URI, and each item's URI
            // is collected in order.
            if (results == null && clipData != null && filePathCallback != null) {
                Uri[] uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(uris);
            }
        }

        // A single URI is delivered as a one-element array.
        if (results != null) {
            onFileSelected(results);
        }
    }

    private void onSinglePermissionResult(ActivityResult result) {
        d("singlePermissionRequest: %s", result.getResultCode());
        // Any result code other than OK runs the rejected follow-up. For the GPS flow that
        // follow-up rechecks GPS, so leaving settings with GPS turned on still continues.
        if (result.getResultCode() == Activity.RESULT_OK && onResultGranted != null) {
            BelsatroWorkService.runOnUiThread(onResultGranted);
        } else if (onResultRejected != null) {
            BelsatroWorkService.runOnUiThread(onResultRejected);
        }
    }

    /**
     * Camera and microphone are requested together even when the page asks only for video.
     */
    public void handlePermissionRequest(PermissionRequest request) {
        if (request != null) {
            List<String> resources = Arrays.asList(request.getResources());
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                // The web request is granted video capture, and audio capture if requested, only
                // after both camera and microphone permissions are allowed.
                onResultGranted = () -> request.grant(resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}
                        : new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                onResultRejected = request::deny;
                multiPermissionRequest.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
            } else if (resources.contains("android.webkit.resource.PROTECTED_MEDIA_ID") && BelsatroSettings.getBoolean(R.bool.belsatro_protected_media_permission)) {
                request.grant(new String[]{"android.webkit.resource.PROTECTED_MEDIA_ID"});
            } else {
                request.deny();
            }
            d("onPermissionRequest: %s", Arrays.toString(request.getResources()));
        } else {
            d("onPermissionRequest: null");
        }
    }

    private void onFileSelected(Uri result) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{result});
        }
    }

    private void onFileSelectCancel() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{});
        }
    }

    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Kept so the launcher's result handler can answer the WebView later.
        this.filePathCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        filePermissionRequest.launch(intent);
    }

    private void startCooldown(int secondsSeconds) {
        long now = System.currentTimeMillis();
        // For example, with now at 10000 ms and 3 seconds, cooldownEnd becomes 13000, and requests
        // before that time are rejected.
        cooldownEnd = now + TimeUnit.SECONDS.toMillis(secondsSeconds);
    }

    private boolean isCooldownOver() {
        // The comparison is strict, so at exactly cooldownEnd the cooldown still applies; the
        // initial 0 counts as over.
        return cooldownEnd < System.currentTimeMillis();
    }

    /*
     * Permission request for GPS
     */



    public void gpsPermissionRequest(final String origin, final GeolocationPermissions.Callback callback) {
        d("gpsPermissionRequest: %s", origin);
        // With GPS off, the flow first gets the location setting turned on, then re-enters this
        // method to reach the permission step.
        if (!isGPSEnabled(context)) { //turn on GPS from settings
            if (!isCooldownOver()) { //user recently already rejected => reject request
                callback.invoke(origin, false, false);
                return;
            }
            // A granted result re-enters this method, which checks GPS again from the top.
            onResultGranted = () -> gpsPermissionRequest(origin, callback);
            onResultRejected = () -> {
                if (!isGPSEnabled(context)) { //after settings activity if user still rejected this time => reject
                    // A refusal starts a 3-second cooldown, so an immediate repeat request from
                    // the page is rejected without showing the dialog again.
                    startCooldown(3);
                    callback.invoke(origin, false, false);
                } else {
                    gpsPermissionRequest(origin, callback);
                }
            };


            // Without a context no dialog can be built, so the settings screen is opened directly.
            if (context != null) {
                BelsatroWorkService.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(BelsatroSettings.getString(R.string.belsatro_gps_turn_on_title))
                            .setMessage(BelsatroSettings.getString(R.string.belsatro_gps_turn_on_description))
                            .setPositiveButton(BelsatroSettings.getString(R.string.belsatro_ok), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                singlePermissionRequest.launch(intent);
                            })
                            .setNegativeButton(BelsatroSettings.getString(R.string.belsatro_cancel), (dialog, which) -> {
                                // Cancel answers the page with a denial at once, without starting
                                // the cooldown.
                                callback.invoke(origin, false, false);
                                dialog.cancel();
                            })
                            .setCancelable(true);
                    builder.create().show();
                });
            } else { //call activity settings from there and if something happen callbacks will take care of that.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                singlePermissionRequest.launch(intent);
            }

        } else { //request location permission and return result to callback
            // GPS is on here, so only the fine location permission is still needed.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                onResultGranted = () -> callback.invoke(origin, true, false);
                onResultRejected = () -> callback.invoke(origin, false, false);
                // The grant is reported to the page with retain set to false, so the WebView does
                // not remember the decision.
                multiPermissionRequest.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                callback.invoke(origin, true, false);
            }
        }
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing context or LocationManager counts as GPS disabled.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

/*
 * Asks for the Android 13+ POST_NOTIFICATIONS runtime permission at most twice, with the second
 * ask held back until shouldUpdate reports that seven days have passed since the first. The time
 * of each ask is stored in preferences and loaded into the fields when the helper is constructed,
 * so the limit holds across launches. A static method opens this app's system settings page so the
 * user can grant the permission there instead.
 */
package com.belsatro.sdk.service.notifications;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class BelsatroNotificationPermissionHelper {

    private static final String TAG = "C-NPHelper";

    private static final String PREF_NOTI_ASKED_1 = "c-pref-notification-1";
    private static final String PREF_NOTI_ASKED_2 = "c-pref-notification-2";
    /**
     * -1 means never asked. Both values are read once per instance, so an instance created before
     * another one writes new stamps keeps the old values.
     */
    private long askedAt1 = BelsatroSettings.preferences().loadLong(PREF_NOTI_ASKED_1, -1);
    private long askedAt2 = BelsatroSettings.preferences().loadLong(PREF_NOTI_ASKED_2, -1);
    private final ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * AndroidX only allows registerForActivityResult before the activity reaches STARTED, so this
     * must be constructed in onCreate or earlier. The result is only logged.
     */
    public BelsatroNotificationPermissionHelper(AppCompatActivity activity) {
        this.requestPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), result -> QLog.d(TAG, "Permission result: %s", result));
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public void askNotificationPermission(AppCompatActivity activity) {
        // Below API 33 notifications need no runtime permission, so nothing happens and nothing is
        // stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                QLog.i(TAG, "Permission granted");
                // Granting stamps both asks, so if the user later revokes the permission, the
                // check below finds both set and never asks again.
                askedAt1 = BelsatroUtil.time().getMsNow();
                askedAt2 = BelsatroUtil.time().getMsNow();

                BelsatroSettings.preferences().storeLong(PREF_NOTI_ASKED_1, askedAt1);
                BelsatroSettings.preferences().storeLong(PREF_NOTI_ASKED_2, askedAt2);
            } else {
                if (askedAt1 > 0 && askedAt2 > 0) {
                    QLog.w(TAG, "No need to ask third time");
                } else {
                    if (askedAt1 > 0) {
                        // Reached only when exactly the first ask is recorded; within the
                        // seven-day window the method returns without launching.
                        if (!BelsatroUtil.time().shouldUpdate(TAG, askedAt1, TimeUnit.DAYS.toMillis(7))) {
                            QLog.d(TAG, "Not asking 2nd time yet");
                            return;
                        }
                    }

                    QLog.d(TAG, "Request permission");
                    // The stamp is stored before launching, so a dismissed dialog or a failed
                    // launch still counts as one of the two asks.
                    if (askedAt1 <= 0) {
                        askedAt1 = BelsatroUtil.time().getMsNow();
                        BelsatroSettings.preferences().storeLong(PREF_NOTI_ASKED_1, askedAt1);
                    } else if (askedAt2 <= 0) {
                        askedAt2 = BelsatroUtil.time().getMsNow();
                        BelsatroSettings.preferences().storeLong(PREF_NOTI_ASKED_2, askedAt2);
                    }

                    try {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } catch (Exception e) {
                        QLog.w(e, TAG, "Unable to request permission to POST_NOTIFICATIONS");
                    }
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents list. A
     * failed start is logged, not thrown.
     */
    public static void openAndroidAppSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            context.startActivity(i);
        } catch (Exception  e) {
            QLog.e(e, TAG, "Error opening application details settings");
        }
    }
}

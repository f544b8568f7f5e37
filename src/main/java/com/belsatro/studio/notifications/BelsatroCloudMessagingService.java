/*
 * Turns each incoming cloud message into a WorkManager Data bundle and passes it to
 * BelsatroNotificationService for display; refreshed tokens are stored in the SDK config. Fields
 * from the data payload take precedence over the notification payload, and the app name is the
 * last fallback for the title. The icon and accent color come from manifest meta data when
 * present, otherwise from built-in resources.
 */
package com.belsatro.studio.notifications;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.BelsatroNotificationData;
import com.belsatro.sdk.service.notifications.BelsatroNotificationService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.studio.android.R;
import com.belsatro.studio.splash.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BelsatroCloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    // Manifest meta data keys that override the default notification icon and color
    private static final String METADATA_ICON = "com.google.firebase.messaging.default_notification_icon";
    private static final String METADATA_ICON_TINT = "com.google.firebase.messaging.default_notification_color";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent intent = new Intent(this, SplashActivity.class);
        for(String key: data.keySet()){
            intent.putExtra(key, data.get(key));
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Data.Builder builder = new Data.Builder();

        // "id" is preferred over "notification_id". The string is hashed to the int that Data
        // stores, so equal id strings always give equal ints; if neither key is present, no id is
        // written.
        String notificationId = data.get("id");
        if(CTextUtils.isEmpty(notificationId)){
            notificationId = data.get("notification_id");
        }
        if(!CTextUtils.isEmpty(notificationId)) {
            builder.putInt("notification_id", notificationId.hashCode());
        }

        // If neither payload has a body, the text stays null and is stored as null.
        String notificationText = data.get("body");
        if(CTextUtils.isEmpty(notificationText)&&notification!=null){
            notificationText = notification.getBody();
        }
        builder.putString("notification_text", notificationText);

        String notificationTitle = data.get("title");
        if(CTextUtils.isEmpty(notificationTitle)&&notification!=null){
            notificationTitle = notification.getTitle();
        }
        if(CTextUtils.isEmpty(notificationTitle)){
            notificationTitle = getString(R.string.app_name);
        }
        builder.putString("notification_title", notificationTitle);

        builder.putString("notification_internal_url", data.get("internal_url"));

        // The image key takes precedence. image_url is written only when there is no key, and it
        // may be null.
        String imageKey = data.get("image");
        if(!CTextUtils.isEmpty(imageKey)) {
            builder.putString("notification_image_key", imageKey);
        }else{
            builder.putString("notification_image_url", data.get("image_url"));
        }
        int icon = R.drawable.belsatro_push_icon;
        int tint = R.color.belsatro_push_notification_color;
        // Meta data keys that are missing keep the defaults. A failed package lookup is only
        // logged, and the defaults are used.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle!=null) {
                icon = bundle.getInt(METADATA_ICON, icon);
                tint = bundle.getInt(METADATA_ICON_TINT, tint);
            }
        } catch (PackageManager.NameNotFoundException e) {
            QLog.w(e, TAG, "Error reading cloud message meta data");
        }

        builder.putInt("notification_icon", icon);
        // The tint resource is resolved here to its ARGB int, so the meta data value must be a
        // color resource id.
        builder.putInt("notification_accent_color", getResources().getColor(tint));
        builder.putInt("notification_priority", NotificationCompat.PRIORITY_HIGH);
        builder.putInt("notification_priority", NotificationCompat.PRIORITY_HIGH);
        BelsatroNotificationService.showNotification(this, new BelsatroNotificationData(builder.build()));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        QLog.d(TAG, "New Firebase Cloud Messaging Token: %s", token);
        // Each refreshed token is saved to the SDK config, which overwrites the previous one.
        BelsatroSettings.config().setFCMToken(token);
    }
}

package com.belsatro.studio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.StudioRun;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushWip {

    @Test
    public void aPushMessagePostsANotificationThatOpensItsLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.out.println("PROC " + android.app.Application.getProcessName());
        // the app's own process, as on a phone (WorkManager runs work only there)
        ShadowApplication.setProcessName(app.getPackageName());
        AppRunner.start(null);

        BelsatroCloudMessagingService service = Robolectric.setupService(BelsatroCloudMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                .setData(Map.of("id", "n-1", "title", "Fresh news", "body", "Read the second article",
                        "internal_url", "belsatro://article/second", "image", "img-blue"))
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRunner.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10_000);

        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fresh news", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read the second article", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        System.out.println("TAP " + tap + " " + tap.getExtras() + " " + shadowOf(shown.contentIntent).getSavedIntents().length);
        BelsatroScreenActivity opened = (BelsatroScreenActivity) StudioRun.launch(tap);
        System.out.println("OPENED " + opened.getIntent().getExtras() + AppRunner.texts(opened.getWindow().getDecorView()));

        service.onNewToken("token-42");
        assertEquals("token-42", BelsatroSettings.preferences().loadString("BELSATRO_FCM_TOKEN", null));
    }
}

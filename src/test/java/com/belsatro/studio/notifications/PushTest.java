/*
 * Feeds a push message straight into BelsatroCloudMessagingService and waits for the notification
 * it posts. It then checks the texts and picture, starts the notification's content intent, and
 * waits for the linked article. Last, it checks that onNewToken stores the token. WorkManager is
 * set up again before the app starts, so work queued by the service runs against this test's
 * Application.
 */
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

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppRunner;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushMessagePostsANotificationThatOpensItsLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Granted up front, so no permission prompt stands between the message and the
        // notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Must run before AppRunner.start, so the app finds the new WorkManager.
        freshWorkManager(app);
        AppRunner.start(null);

        // setupService creates the service and calls its onCreate, so onMessageReceived runs on a
        // service that is set up.
        BelsatroCloudMessagingService service = Robolectric.setupService(BelsatroCloudMessagingService.class);
        // A data-only message; the title and body entries become the notification texts checked
        // below.
        service.onMessageReceived(new RemoteMessage.Builder("demo@fcm.googleapis.com")
                .setData(Map.of("id", "n-1", "title", "Fresh news", "body", "Read the second article",
                        "internal_url", "belsatro://article/second", "image", "img-blue"))
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 10 s until at least one notification has been posted.
        AppRunner.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10_000);

        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fresh news", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read the second article", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A set EXTRA_PICTURE shows that the image was fetched and attached as the big picture.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

        // getSavedIntent reads the Intent inside the PendingIntent without sending it;
        // AppRunner.launch then starts it, as a tap on the notification would.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        BelsatroScreenActivity opened = (BelsatroScreenActivity) AppRunner.launch(tap);
        AppRunner.waitUntil(() -> AppRunner.texts(opened.getWindow().getDecorView()).contains("This is the second story."), 5000);

        service.onNewToken("token-42");
        // Read right after the call, with no wait, so the token must be stored at once.
        assertEquals("token-42", BelsatroSettings.preferences().loadString("BELSATRO_FCM_TOKEN", null));
    }

    /**
     * WorkManager as a new process has it: its singleton outlives the test's Application, and
     * it runs work only in the app's own process, named as a phone names it.
     */
    private static void freshWorkManager(Context app) throws ReflectiveOperationException {
        // Set before initialize, so the process WorkManager sees is the app's own one.
        app.getApplicationInfo().processName = app.getPackageName();
        // Both static singletons are nulled, because WorkManager.initialize throws when an
        // instance already exists.
        for (String instance : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field field = WorkManagerImpl.class.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        // A default Configuration; the new instance is tied to this test's Application context.
        WorkManager.initialize(app, new Configuration.Builder().build());
    }
}

/*
 * Background WorkManager job that turns its input data into a posted notification. It wraps the
 * data in BelsatroNotificationData, adds the internal URL to the app's start intent, builds the
 * notification through BelsatroNotificationService and posts it. A null build result fails the
 * work, and a notification tagged as a convention notification also triggers a status check after
 * posting.
 */
package com.belsatro.sdk.service.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class BelsatroShowPushWork extends Worker {

    private static final String TAG = "C-ShowPushWork";

    public BelsatroShowPushWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Show push notification. Convert data for correct format and handling.
     */
    @NonNull
    @Override
    public Result doWork() {
        QLog.d(TAG, "PostPushWork: start");
        Data inputData = getInputData();

        BelsatroNotificationData belsatroNotificationData = new BelsatroNotificationData(inputData);

        // The start intent may be null, and then the notification is built without the internal
        // URL extra.
        Intent start = BelsatroSettings.start().getStartIntent();
        if (start != null) {
            start.putExtra("intent_internal_url", belsatroNotificationData.getInternalUrl());
        }
        Notification notification = BelsatroNotificationService.buildNotification(BelsatroSettings.getContext(), belsatroNotificationData, start);
        if (notification == null) {
            QLog.w(TAG, "Notification is null");
            // Failure is reported only when building returns null.
            return Result.failure();
        }

        // With no explicit id, one is derived from the title and text by getNotificationID.
        Integer id = belsatroNotificationData.getId();
        if (id == null) {
            id = BelsatroNotificationService.getNotificationID(belsatroNotificationData.getTitle(), belsatroNotificationData.getText());
        }

        QLog.d(TAG, "Notification id[%d]channel[%s]title[%s]message[%s]",
                id,
                belsatroNotificationData.getChannel(),
                belsatroNotificationData.getTitle(),
                belsatroNotificationData.getText());

        BelsatroNotificationService.notify(id, notification);

        // The tag match ignores case.
        if ("belsatro_convention_notification".equalsIgnoreCase(belsatroNotificationData.getTag())) {
            BelsatroNotificationService.checkConventionNotificationStatus();
        }

        return Result.success();
    }
}

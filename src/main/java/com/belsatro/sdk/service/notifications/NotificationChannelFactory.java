/*
 * Creates a NotificationChannel with the given id, name and importance, passing them straight to
 * its constructor.
 */
package com.belsatro.sdk.service.notifications;

import android.app.NotificationChannel;

/**
 * Creates notification channels.
 */
public abstract class NotificationChannelFactory {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

/*
 * Posts and schedules the SDK's push notifications. init rewrites DEFAULT_CHANNEL_ID with the app
 * version and then, on a background task, keeps the system notification channel matching the
 * configured sound and vibration. Each request becomes a WorkManager chain: an image-loading
 * worker gets the notification Data and is followed by a show worker. buildNotification turns the
 * data into a Notification, and notify posts it only when permission is granted.
 * checkConventionNotificationStatus reads favourited time slots from Realm and caches their venues
 * in the static map. It then replaces any scheduled convention reminders with one chain per
 * upcoming slot.
 */
package com.belsatro.sdk.service.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("NotificationPermission")
public class BelsatroNotificationService {

    private static final String TAG = "CNotificationService";
    /**
     * Not final: init appends the app version name, so callers that read it before init see the
     * unsuffixed value.
     */
    static String DEFAULT_CHANNEL_ID = "belsatro_default_channel";
    /**
     * Holds the id of the channel created last, so the next start can find it, compare its
     * settings and replace it.
     */
    private static final String PREFERENCE_CHANNEL_KEY = "belsatro_channel_key";
    /**
     * Used as the lookup id when no channel id has been stored yet.
     */
    private static final String OLD_PREFERENCE_CHANNEL_ID = "default_channel";
    /**
     * Venue copies keyed by venue id. They are filled while the Realm read runs and read in
     * showTimeslotNotification; this code only adds entries and never removes them.
     */
    private static final Map<String, BelsatroVenueData> venues = new HashMap<>();
    static final String CONVENTION_NOTIFICATION_TAG = "belsatro_convention_notification";

    /**
     * Starts at 0 in each process, so the first fallback id is 1, and the count restarts after the
     * process dies.
     */
    private static int notificationRunningId = 0;

    public static void init(Context context) {

        // This must precede createNotificationChannels, which compares the stored channel id
        // against this value and creates a channel under it.
        DEFAULT_CHANNEL_ID = "belsatro_default_channel_" + BelsatroSettings.config().getVersionName();

        QLog.d(TAG, "Channel ID: %s", DEFAULT_CHANNEL_ID);
        createNotificationChannels(context);

        // Check if convention timeslot notifications should be scheduled
        checkConventionNotificationStatus();
    }

    private static void createDefaultChannel(NotificationManagerCompat notificationManager, Uri sound, boolean vibrations) {
        // The id is stored even below API 26, where no channel is created, so later runs compare
        // against the current id.
        BelsatroSettings.preferences().storeString(PREFERENCE_CHANNEL_KEY, DEFAULT_CHANNEL_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = BelsatroSettings.getString(R.string.belsatro_follow);
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableVibration(vibrations);
            // Without a custom sound, no sound is set here and the channel keeps the system
            // default notification sound.
            if (sound != null) {
                defaultChannel.setSound(sound, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }

            notificationManager.createNotificationChannel(defaultChannel);
        }
    }

    private static void createNotificationChannels(Context context) {
        // Runs off the calling thread, so channel changes may finish after init returns. If the
        // stored channel exists and its sound or vibration differ, it is deleted and recreated. If
        // they match but its id differs from the current versioned id, as after the version name
        // changes, a new channel is added and the old one is kept. If the stored channel is
        // missing, the default channel is created.
        BelsatroWorkService.execute(() -> {
            Uri sound = getCustomSound(context);
            boolean vibrations = context.getResources().getBoolean(R.bool.belsatro_notification_vibration_enabled);

            NotificationManagerCompat notificationManager = BelsatroNotificationService.getNotificationManager(context);
            String channelId = BelsatroSettings.preferences().loadString(PREFERENCE_CHANNEL_KEY, OLD_PREFERENCE_CHANNEL_ID);

            if (!CTextUtils.isEmpty(channelId)) {
                // NotificationManagerCompat returns null below API 26, so older devices always
                // take the create branch, which then only stores the id.
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null) {
                    boolean recreate = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Recreate the channel when its sound or vibration setting calls for it

                        Uri currentUri = channel.getSound();
                        // An app cannot change a channel's sound or vibration after creation, so a
                        // mismatch forces delete and recreate. A channel with no sound never
                        // triggers this check.
                        if (currentUri != null && !currentUri.equals(sound)) {
                            recreate = true;
                        }

                        if (channel.shouldVibrate() != vibrations) {
                            recreate = true;
                        }
                    }

                    if (recreate) {
                        notificationManager.deleteNotificationChannel(channelId);
                        createDefaultChannel(notificationManager, sound, vibrations);
                    } else if (!channelId.equals(DEFAULT_CHANNEL_ID)) {
                        createDefaultChannel(notificationManager, sound, vibrations);
                    }

                } else {
                    // if channel does not exist create one
                    createDefaultChannel(notificationManager, sound, vibrations);
                }
            }
        });
    }

    @Nullable
    private static Uri getCustomSound(Context context) {
        Uri customSound = null;

        try {
            String customPushSoundName = BelsatroSettings.getString(R.string.belsatro_custom_notification_sound_resource_name);
            if (!TextUtils.isEmpty(customPushSoundName)) {
                // The resource name is resolved to a raw resource id, and the sound is addressed
                // as an android.resource URI built from the package name and that id.
                int rawResourceId = context.getResources().getIdentifier(customPushSoundName, "raw",
                        context.getPackageName());

                QLog.d(TAG, "custom push sound: %s", customPushSoundName);

                customSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        context.getPackageName() + "/raw/" + rawResourceId);

                QLog.d(TAG, "Uri: %s", customSound);
            }

        } catch (Exception e) {
            QLog.w(e, TAG, "Unable to create custom sound");
        }

        return customSound;
    }

    /**
     * Equal titles give equal ids, so a newer notification replaces an older one with the same
     * title. Text is used only when the title is empty, and the counter only when both are empty.
     */
    public static int getNotificationID(String title, String text) {
        if (!CTextUtils.isEmpty(title)) {
            return title.hashCode();
        } else if (!CTextUtils.isEmpty(text)) {
            return text.hashCode();
        }

        return ++notificationRunningId;
    }

    public static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    public static void cancelScheduledNotificationsForTag(String tag) {
        // WorkManager also cancels work that depends on cancelled work, so tagging only the load
        // stage also stops the show stage queued behind it.
        WorkManager.getInstance(BelsatroSettings.getContext()).cancelAllWorkByTag(tag);
        QLog.d(TAG, "cancel scheduled notifications for tag: %s", tag);
    }

    public static void testNotification() {
        testNotification(null, null);
    }

    public static void testNotification(String title, String text) {
        // Only logs; no notification is built or shown.
        QLog.d(TAG, "Test notifications disabled for non DEBUG builds");
    }

    public static void scheduleNotification(long delay, BelsatroNotificationData notificationData) {
        Context context = BelsatroSettings.getContext();
        QLog.d(TAG, "enqueue WorkManager notification-title: %s", notificationData.getTitle());
        // Whatever the load worker outputs becomes the show worker's input. The delay is in
        // milliseconds, and only the first request carries the tag.
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(BelsatroPushLoadImageWork.class)
                .setInputData(notificationData.getData())
                .setInitialDelay(delay, TimeUnit.MILLISECONDS);

        String tag = notificationData.getTag();
        if (!CTextUtils.isEmpty(tag)) {
            request.addTag(tag);
        }

        WorkManager.getInstance(context)
                .beginWith(request.build())
                .then(OneTimeWorkRequest.from(BelsatroShowPushWork.class))
                .enqueue();
    }

    @Nullable
    private static BelsatroNotificationData makeNotificationData(String title, String text, String imageUrl,
                                                                 String internalUrl, int priority, int visibility) {
        // Only when both are null is null returned; empty strings pass here, and buildNotification
        // rejects them later.
        if (title == null && text == null) {
            return null;
        }

        Data data = new Data.Builder()
                .putInt(BelsatroNotificationData.ID, getNotificationID(title, text))
                .putString(BelsatroNotificationData.TITLE, title)
                .putString(BelsatroNotificationData.TEXT, text)
                .putString(BelsatroNotificationData.IMAGE_URL, imageUrl)
                .putString(BelsatroNotificationData.INTERNAL_URL, internalUrl)
                .putInt(BelsatroNotificationData.PRIORITY, priority)
                .putInt(BelsatroNotificationData.VISIBILITY, visibility)
                .build();

        return new BelsatroNotificationData(data);
    }

    public static void showNotification(Context context, String title, String text, String imageUrl, int priority, int visibility) {
        showNotification(context, title, text, imageUrl, null, priority, visibility);
    }

    public static void showNotification(Context context, String title, String text, String imageUrl, String internalUrl, int priority, int visibility) {
        BelsatroNotificationData data = makeNotificationData(title, text, imageUrl, internalUrl, priority, visibility);

        if (data == null) {
            QLog.w(TAG, "NotificationData is null");
            return;
        }

        showNotification(context, data);
    }

    public static void showNotification(Context context, BelsatroNotificationData notificationData) {
        // Same chain as scheduleNotification, but with no delay and no tag, so
        // cancelScheduledNotificationsForTag cannot stop it.
        OneTimeWorkRequest loadRequest = new OneTimeWorkRequest.Builder(BelsatroPushLoadImageWork.class)
                .setInputData(notificationData.getData())
                .build();

        WorkManager.getInstance(context)
                .beginWith(loadRequest)
                .then(OneTimeWorkRequest.from(BelsatroShowPushWork.class))
                .enqueue();
    }

    public static void notify(Integer id, Notification notification) {
        QLog.d(TAG, "Notify: %s", id);
        NotificationManagerCompat notificationManager = getNotificationManager(BelsatroSettings.getContext());

        // 0 is PackageManager.PERMISSION_GRANTED; in any other case the notification is dropped
        // without a log.
        if (ContextCompat.checkSelfPermission(BelsatroSettings.getContext(),  Manifest.permission.POST_NOTIFICATIONS) != 0) {
            return;
        }

        notificationManager.notify(id, notification);
    }

    private static Notification buildNotification(Context context, BelsatroNotificationData notificationData) {
        return buildNotification(context, notificationData, null);
    }

    public static Notification buildNotification(Context context, BelsatroNotificationData notificationData, Intent startIntent) {
        // Both title and text must be empty to return null; each missing one is logged.
        if (notificationData == null || (CTextUtils.isEmpty(notificationData.getTitle()) && CTextUtils.isEmpty(notificationData.getText()))) {
            if (notificationData == null) {
                QLog.w(TAG, "buildNotification: %s", "null");
            } else {
                if (CTextUtils.isEmpty(notificationData.getTitle())) {
                    QLog.w(TAG, "buildNotification title: %s", notificationData.getTitle());
                }
                if (CTextUtils.isEmpty(notificationData.getText())) {
                    QLog.w(TAG, "buildNotification text: %s", notificationData.getText());
                }
            }

            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationData.getChannel());


        Integer accentColor = notificationData.getAccentColor();
        if (accentColor != null) {
            builder.setColor(accentColor);
        } else {
            builder.setColor(ContextCompat.getColor(context, R.color.belsatro_push_notification_color));
        }

        Integer notificationId = notificationData.getId();

        // Data from the Builder always holds ID, so this fallback covers data built without it, or
        // an id stored as -1.
        if (notificationId == null) {
            notificationId = BelsatroNotificationService.getNotificationID(notificationData.getTitle(), notificationData.getText());
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        if (startIntent != null) {
            // Pass notification id to activity
            startIntent.putExtra("intent_notification_id", notificationId);

            taskStackBuilder.addNextIntent(startIntent);
        } else {
            Intent appIntent = BelsatroSettings.start().getStartIntent();
            if (appIntent != null) {
                taskStackBuilder.addNextIntent(appIntent);
            }
        }

        if (taskStackBuilder.getIntentCount() > 0) {
            // Using the notification id as the request code gives each id its own PendingIntent.
            // FLAG_UPDATE_CURRENT then refreshes the extras of an existing one with the same id,
            // and API 31+ requires an explicit mutability flag.
            builder.setContentIntent(taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }

        builder.setAutoCancel(true);
        builder.setContentTitle(notificationData.getTitle());
        builder.setVisibility(notificationData.getVisibility());
        builder.setPriority(notificationData.getPriority());

        ImageChooser imageChooser = notificationData.getImageChooser();
        // With an image, BigPictureStyle shows it, and bigLargeIcon(null) hides the large icon
        // when the notification is expanded. Without one, the text style below is used.
        Bitmap image = BelsatroImageService.getInstance().getBitmap(imageChooser);

        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null)
            );
        } else {
            // By default bigtext style is used if image is not present
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            if (!TextUtils.isEmpty(notificationData.getText())) {
                // The text is parsed as HTML, so the "<br/>" built for time slots becomes a line
                // break.
                style.bigText(BelsatroUtil.text().fromHtml(notificationData.getText()));
            }
            builder.setStyle(style);
        }

        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);

        // getIcon already defaults to belsatro_push_icon. This branch only catches an explicitly
        // stored 0.
        if (notificationData.getIcon() != 0) {
            // Use notification specific icon
            builder.setSmallIcon(notificationData.getIcon());
        } else {
            // Use default icon
            builder.setSmallIcon(R.drawable.belsatro_push_icon);
        }

        if (!TextUtils.isEmpty(notificationData.getText())) {
            builder.setContentText(BelsatroUtil.text().fromHtml(notificationData.getText()));
        }

        // From Android 8.0 sound and vibration come from the channel, so these defaults and the
        // sound below only take effect on older versions.
        builder.setDefaults(Notification.DEFAULT_ALL);

        Uri customSound = getCustomSound(context);
        if (customSound != null) {
            QLog.d(TAG, "set sound: %s", customSound);
            builder.setSound(customSound);
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        return builder.build();
    }

    /**
     * Recomputes the id that showNotification would derive. When both title and text are empty,
     * this advances the counter and gives a new number, not the id of an earlier notification.
     */
    public void cancelNotification(Context context, String title, String text) {
        int id = getNotificationID(title, text);
        cancelNotification(context, id);
    }

    public void cancelNotification(Context context, int id) {
        NotificationManagerCompat nm = getNotificationManager(context);
        nm.cancel(id);
    }

    public static void checkConventionNotificationStatus() {
        // Defaults to enabled; when disabled, every pending convention reminder is cancelled and
        // nothing is read.
        boolean isEnabled = BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", true);
        if (!isEnabled) {
            cancelScheduledNotificationsForTag(CONVENTION_NOTIFICATION_TAG);
            return;
        }

        BelsatroRealmHelper.read(realm -> {
                    // Find upcoming time slots of favourited items
                    RealmQuery<BelsatroTimeSlotData> query = realm.where(BelsatroTimeSlotData.class);

                    RealmResults<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class).findAll();
                    // The array has one slot per favourite, and a slot stays null when its
                    // favourite is null.
                    String[] favouriteKeys = new String[favourites.size()];
                    for (int i = 0; i < favourites.size(); i++) {
                        BelsatroFavouriteData favourite = favourites.get(i);
                        if (favourite != null) {
                            favouriteKeys[i] = favourite.getKey();
                        }
                    }
                    int preNotificationTime = BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15);
                    long tresholdMs = TimeUnit.MINUTES.toMillis(preNotificationTime);
                    // Only slots starting after now plus the lead time qualify. For example, at
                    // 10:00 with the default 15 minutes, a slot at 10:10 is skipped and one at
                    // 10:20 is kept. Matches on key or articleKey, taking the earliest ten.
                    query.greaterThan("start", new Date(BelsatroUtil.time().getMsNow() + tresholdMs))
                            .beginGroup()
                            .in("key", favouriteKeys)
                            .or()
                            .in("articleKey", favouriteKeys)
                            .endGroup()
                            .sort("start", Sort.ASCENDING)
                            .limit(10);

                    RealmResults<BelsatroTimeSlotData> slots = query.findAll();
                    if (slots != null) {
                        // Fetch venues for time slots
                        RealmQuery<BelsatroVenueData> venueQuery;

                        for (BelsatroTimeSlotData timeSlot : slots) {
                            String venueID = timeSlot.getVenueID();
                            if (!venues.containsKey(venueID)) {
                                venueQuery = realm.where(BelsatroVenueData.class);
                                venueQuery.equalTo("id", venueID);
                                BelsatroVenueData venue = venueQuery.findFirst();
                                if (venue != null) {
                                    // The copy is detached from Realm, so showTimeslotNotification
                                    // can read it after this read has closed.
                                    venues.put(venueID, realm.copyFromRealm(venue));
                                }
                            }
                        }

                        // The slots are copied out for the same reason, because onResult uses them
                        // outside the read.
                        return realm.copyFromRealm(slots);
                    }

                    return null;

                }).onResult(slots -> {
                    // Cancelling before rescheduling means each run replaces the earlier reminders
                    // instead of adding duplicates.
                    cancelScheduledNotificationsForTag(BelsatroNotificationService.CONVENTION_NOTIFICATION_TAG);

                    if (slots == null || slots.isEmpty()) {
                        QLog.w(TAG, "No future timeslot");
                        return;
                    }

                    for (BelsatroTimeSlotData timeSlot : slots) {
                        showTimeslotNotification(timeSlot);
                    }
                })
                .runTransactionAsync();
    }

    public static void showTimeslotNotification(BelsatroTimeSlotData timeSlot) {
        if (timeSlot == null) {
            return;
        }

        Date date = timeSlot.getStart();
        if (date == null) {
            return;
        }

        int preNotificationTime = BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15);
        long startTime = date.getTime();
        // Example: start 14:00, now 13:30, lead 15 minutes gives 15 minutes of delay. Time passing
        // between the query and this point can push the result below zero.
        long delay = startTime - BelsatroUtil.time().getMsNow() - TimeUnit.MINUTES.toMillis(preNotificationTime);
        QLog.d(TAG, "next timeslot[%s] at: %s Until: %s", timeSlot.getTitle(), date.toLocaleString(), BelsatroUtil.time().logTime(delay));

        // The text is the clock time, then ": " and the venue title when the venue is cached, then
        // a line break and the slot's time text when present.
        String time = BelsatroUtil.time().formatClockTime(date);
        BelsatroVenueData venue = venues.get(timeSlot.getVenueID());

        if (venue != null) {
            time = time + ": " + venue.getTitle();
        }

        String timeText = timeSlot.getTimeText();

        String text = time;
        if (!CTextUtils.isEmpty(timeText)) {
            text += "<br/>" + timeText;
        }

        BelsatroNotificationData.Builder notificationBuilder = BelsatroNotificationData.builder()
                .setTitle(timeSlot.getTitle())
                .setText(text)
                .setImageKey(timeSlot.getImageKey());

        // Reminders shown at once are left untagged, so the next run's cancel-by-tag does not
        // touch them.
        if (delay < 0) {
            // If notification is shown immediately
            delay = 0;
        } else {
            // All scheduled notifications should be able to be cancelled at once
            notificationBuilder.setTag(CONVENTION_NOTIFICATION_TAG);
        }

        BelsatroNavigationData navigation = timeSlot.getNavigation();
        // The navigation's internal URL is preferred, and an article link built from articleKey is
        // the fallback.
        if (navigation != null) {
            notificationBuilder.setInternalUrl(navigation.getInternalUrl());
        } else if (!CTextUtils.isEmpty(timeSlot.getArticleKey())) {
            notificationBuilder.setInternalUrl("belsatro://article/" + timeSlot.getArticleKey());
        }

        // No id is set, so the id comes from the title hash, and two slots with the same title
        // replace each other on screen.
        scheduleNotification(delay, notificationBuilder.build());
    }
}

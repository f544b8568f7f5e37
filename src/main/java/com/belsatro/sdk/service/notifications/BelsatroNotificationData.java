/*
 * Carries one notification's fields inside a WorkManager Data bag, so they can be handed to
 * workers as input and read back on the other side. The Builder writes title, text, tag, internal
 * URL and image key straight into the bag, but writes id, priority and visibility only in build().
 * If no id was set, build() derives one from the title or text. The getters read the bag on every
 * call and fill in defaults: the default channel, the push icon, and null for an id or accent
 * colour stored as -1. getImageChooser picks the image source, preferring an image key over a URL.
 */
package com.belsatro.sdk.service.notifications;

import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroNotificationData {
    /**
     * BelsatroNotificationService.makeNotificationData writes these same keys directly, so
     * renaming a key breaks reading back data from both paths.
     */
    public static final String TAG = "notification_tag";
    public static final String CHANNEL = "notification_channel";
    public static final String ICON = "notification_icon";
    public static final String ID = "notification_id";
    public static final String VISIBILITY = "notification_visibility";
    public static final String PRIORITY = "notification_priority";
    public static final String TITLE = "notification_title";
    public static final String TEXT = "notification_text";
    public static final String IMAGE_URL = "notification_image_url";
    public static final String IMAGE_KEY = "notification_image_key";
    public static final String INTERNAL_URL = "notification_internal_url";
    public static final String ACCENT_COLOR = "notification_accent_color";

    private final Data data;

    public BelsatroNotificationData(Data data) {
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Data.Builder dataBuilder = new Data.Builder();
        private String title;
        private String text;
        /**
         * Boxed so that null means no id was set, which lets build() tell an explicit id apart
         * from one it must derive.
         */
        private Integer id;
        /**
         * These defaults are written in build() even when the setters are never called, so built
         * data always holds PRIORITY and VISIBILITY.
         */
        private int priority = NotificationCompat.PRIORITY_DEFAULT;
        private int visibility = NotificationCompat.VISIBILITY_PUBLIC;

        public Builder setID(int id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            // The title is kept in a field as well as in the bag because build() needs it,
            // together with text, to derive an id.
            this.title = title;
            dataBuilder.putString(TITLE, title);
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            dataBuilder.putString(TEXT, text);
            return this;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setInternalUrl(String url) {
            dataBuilder.putString(INTERNAL_URL, url);
            return this;
        }

        public Builder setImageKey(String imageKey) {
            dataBuilder.putString(IMAGE_KEY, imageKey);
            return this;
        }

        public Builder setTag(String tag) {
            dataBuilder.putString(TAG, tag);
            return this;
        }

        /**
         * Example: with no setID and title "Doors open", id becomes "Doors open".hashCode(); with
         * empty title and text, the service's running counter supplies the next number.
         */
        public BelsatroNotificationData build() {
            if (id == null) {
                id = BelsatroNotificationService.getNotificationID(title, text);
            }

            // A derived id that happens to equal -1 reads back as null from getId, because -1 is
            // the absent sentinel.
            dataBuilder.putInt(ID, id);
            dataBuilder.putInt(PRIORITY, priority);
            dataBuilder.putInt(VISIBILITY, visibility);
            return new BelsatroNotificationData(dataBuilder.build());
        }
    }

    public Data getData() {
        return data;
    }

    public String getTag() {
        return data.getString(TAG);
    }

    /**
     * DEFAULT_CHANNEL_ID is read at call time, so once the service's init has run it yields the
     * version-suffixed channel id.
     */
    public String getChannel() {
        String channelID = data.getString(CHANNEL);
        if (CTextUtils.isEmpty(channelID)) {
            return BelsatroNotificationService.DEFAULT_CHANNEL_ID;
        }

        return channelID;
    }

    /**
     * The default applies only when the key is absent; an explicitly stored 0 is returned as 0.
     */
    public int getIcon() {
        return data.getInt(ICON, R.drawable.belsatro_push_icon);
    }

    public Integer getId() {
        int id = data.getInt(ID, -1);
        if (id == -1) {
            return null;
        }

        return id;
    }

    public String getTitle() {
        return data.getString(TITLE);
    }

    public String getText() {
        return data.getString(TEXT);
    }

    public int getPriority() {
        return data.getInt(PRIORITY, NotificationCompat.PRIORITY_DEFAULT);
    }

    public int getVisibility() {
        return data.getInt(VISIBILITY, NotificationCompat.VISIBILITY_PUBLIC);
    }

    public String getImageUrl() {
        return data.getString(IMAGE_URL);
    }

    public String getImageKey() {
        return data.getString(IMAGE_KEY);
    }

    public String getInternalUrl() {
        return data.getString(INTERNAL_URL);
    }

    /**
     * As an ARGB int, -1 is 0xFFFFFFFF (opaque white), so that colour cannot be told apart from no
     * colour and reads back as null.
     */
    public Integer getAccentColor() {
        int color = data.getInt(ACCENT_COLOR, -1);
        if (color == -1) {
            return null;
        }

        return color;
    }

    public ImageChooser getImageChooser() {
        String imageKey = getImageKey();
        String imageUrl = getImageUrl();

        // A non-empty image key wins even when a URL is also stored; with neither present, the
        // chooser is built with null.
        if (!TextUtils.isEmpty(imageKey)) {
            return BelsatroUtil.image().getImageChooserForKey(imageKey);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            return new ImageChooser(imageUrl);
        }

        return new ImageChooser(null);
    }
}

/*
 * Process-wide singleton that init() creates once and that every static accessor reads. It owns
 * the Context and one instance each of the factory, start, image, consent, hardware, translation,
 * config, preference and user settings. init() creates this object, then the web, font, image,
 * database, vote and notification services. It then schedules cache cleanup and a profile check,
 * and refreshes the translation dictionary. Only getContext() checks for a missing instance. Every
 * other static accessor dereferences instance directly and throws NullPointerException before
 * init().
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.BelsatroNotificationService;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.InitHelper;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;

public class BelsatroSettings extends BelsatroLogService {
    private static final String TAG = "BelsatroSettings";
    /**
     * Set once by init() and never reset, so a second init() throws.
     */
    private static BelsatroSettings instance;

    private final Context context;
    private final BelsatroFactorySettings factorySettings = new BelsatroFactorySettings();
    private final BelsatroStartSettings startSettings = new BelsatroStartSettings();
    private final BelsatroImageSettings imageSettings = new BelsatroImageSettings();
    private final BelsatroConsentSettings consentSettings = new BelsatroConsentSettings();
    private final BelsatroHardwareSettings hardwareSettings = new BelsatroHardwareSettings();
    private final BelsatroTranslationSettings translationSettings = new BelsatroTranslationSettings();
    /**
     * Unlike the sub-settings built inline above, these three are created in the constructor.
     * Config and preferences need the Context.
     */
    private final BelsatroConfigSettings configSettings;
    private BelsatroScreenData currentScreen;
    private final BelsatroPreferences belsatroPreferences;
    private final BelsatroUserSettings userSettings;

    private BelsatroSettings(Context context) {
        this.context = context;
        configSettings = new BelsatroConfigSettings(context);
        belsatroPreferences = new BelsatroPreferences(context);
        userSettings = new BelsatroUserSettings();
    }

    /**
     * Queues one task on BelsatroWorkService. The task deletes cached image files older than 30
     * days, then checks the stored profile, in that order.
     */
    private void applicationStart() {
        BelsatroWorkService.execute(() -> {
            // Clean up cached images older than 30 days
            Calendar cal = Calendar.getInstance();
            // The cutoff is the current time minus 30 days. If today is the 40th day of a year,
            // files last changed before the 10th day are deleted.
            cal.add(Calendar.DATE, -30);
            BelsatroImageService.getInstance().deleteFilesOlderThan(cal.getTimeInMillis());
            checkProfile();
        });
    }

    /**
     * Login state is read before the transaction starts, and the stored profile is read inside it.
     */
    private void checkProfile() {
        final boolean loggedIn = userSettings.isLoggedIn();

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroMyProfile profile = userSettings.getMyProfile(realm);
            // A profile is fetched only when the user is logged in and none is stored. Every other
            // case just logs.
            if (loggedIn && profile == null) {
                new FetchMyProfile().runRequest();
            } else {
                d("No need to update profile");
            }
        }).runTransactionAsync();
    }

    public static BelsatroConfigSettings config() {
        return instance.configSettings;
    }

    public static BelsatroConsentSettings consent() {
        return instance.consentSettings;
    }

    public static BelsatroFactorySettings factory() {
        return instance.factorySettings;
    }

    public static boolean getBoolean(@BoolRes int id) {
        return instance.context.getResources().getBoolean(id);
    }

    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(instance.context, id);
    }

    /**
     * The only accessor that checks for a missing instance. It throws IllegalStateException with a
     * readable message.
     */
    public static Context getContext() {
        if (instance == null) {
            throw new IllegalStateException("Belsatro SDK has not been initialized correctly");
        }
        return instance.context;
    }

    public static BelsatroScreenData getCurrentScreen() {
        return instance.currentScreen;
    }

    public static int getDimensionPixelSize(@DimenRes int resId) {
        return instance.context.getResources().getDimensionPixelSize(resId);
    }

    public static int getInteger(@IntegerRes int id) {
        return instance.context.getResources().getInteger(id);
    }

    /**
     * quantity 0 or below gives an empty string, not the zero resource. 1 uses the zero resource.
     * Anything above 1 uses other. For example, 3 gives getString(other, args).
     */
    public static String getQuantityString(@StringRes int zero, @StringRes int other, int quantity, Object... args) {
        if (quantity <= 0) {
            return "";
        } else {
            if (quantity == 1) {
                return getString(zero, args);
            }
        }
        return getString(other, args);
    }

    /**
     * The translation dictionary takes priority. The app's string resource is used only when the
     * translation comes back empty.
     */
    public static String getString(@StringRes int id, Object... args) {
        String translated = instance.translationSettings.getString(id, args);
        if (CTextUtils.isEmpty(translated)) {
            translated = instance.context.getString(id, args);
        }
        return translated;
    }

    public static BelsatroHardwareSettings hardware() {
        return instance.hardwareSettings;
    }

    public static BelsatroImageSettings image() {
        return instance.imageSettings;
    }

    /**
     * The order of calls is fixed here. instance is assigned after the work service is set up and
     * before the other services start, so getContext() works from that point on. The image service
     * takes the Context directly, and its numeric arguments are passed through unchanged.
     */
    public static void init(Context context) {
        long start = System.currentTimeMillis();
        if (instance != null) {
            throw new IllegalStateException("BelsatroSettings is already initialized");
        }
        BelsatroWorkService.init(8);
        instance = new BelsatroSettings(context);
        OkWeb.init();
        BelsatroFontUtil.init();
        BelsatroImageService.init(context,
                0, "images/",
                5,
                5);
        BelsatroImageService.getInstance().setDebug(false);
        BelsatroRealm.init(context);
        BelsatroVoteService.init();
        BelsatroNotificationService.init(context);

        InitHelper.loadWebIntercepts(context);
        // Runs after BelsatroRealm.init, so the queued profile-check transaction comes after the
        // database set-up call.
        instance.applicationStart();

        instance.translationSettings.updateDictionary();

        QLog.d(TAG, "Settings.init() time: %s", BelsatroUtil.time().logTimeFrom(start));
    }

    public static BelsatroPreferences preferences() {
        return instance.belsatroPreferences;
    }

    /**
     * Overwrites the current screen with no check. Null is accepted.
     */
    public static void setCurrentScreen(BelsatroScreenData currentScreen) {
        instance.currentScreen = currentScreen;
    }

    public static BelsatroStartSettings start() {
        return instance.startSettings;
    }

    public static void updateDictionary() {
        instance.translationSettings.updateDictionary();
    }

    public static BelsatroUserSettings user() {
        return instance.userSettings;
    }
}

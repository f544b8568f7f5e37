/*
 * Holds SDK configuration in three kinds of storage: server endpoints read from string resources
 * according to the test-server flag, values kept in BelsatroSettings.preferences(), and objects
 * held only in memory (list next tokens, campaign module, shop manager, Firebase interface). The
 * constructor resolves the production endpoints, and setTestServer re-resolves them and then runs
 * checkAppName. updateAppData is the main entry point for app data from the server. It stores the
 * app name, which rebuilds the User-Agent, and the service flags. It then checks the app-wide
 * topic follow and the start screen, and finally stores the provider and Firebase keys before
 * refreshing the dictionary and web intercepts. The User-Agent is built on the first getUserAgent
 * call and rebuilt each time setAppName runs.
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.InitHelper;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SDK-wide configuration. It holds the server endpoints picked by the test/production flag and
 * values persisted in BelsatroSettings preferences. It also holds in-memory state (next tokens,
 * campaign module, shop manager, Firebase interface) that lives only as long as this instance.
 */
public class BelsatroConfigSettings extends BelsatroLogService {

    private static final String TAG = "C-ConfigSettings";
    /**
     * Preference keys: each getter/setter pair below reads and writes the same key, so renaming
     * one stops the getter from finding values already stored under the old name.
     */
    private static final String IS_DATA_SERVICE_ENABLED = "belsatro_data_service_enabled";
    private static final String IS_CONTEST_FIREBASE_CONNECTION_ENABLED = "belsatro_contest_firebase_connection_enabled";
    private static final String BELSATRO_PROVIDER_KEY = "BELSATRO_PROVIDER_KEY";
    private static final String BELSATRO_DEVICE_ID = "BELSATRO_DEVICE_ID";
    private static final String BELSATRO_FCM_TOKEN = "BELSATRO_FCM_TOKEN";
    private static final String BELSATRO_FIREBASE_KEY = "BELSATRO_FIREBASE_KEY";
    private static final String BELSATRO_APP_NAME = "belsatro_app_name";
    private static final String APP_FALLBACK_SCREEN = "belsatro_app_fallback_screen";
    /**
     * Fixed values returned as-is by getImageSize and getImageCompression; nothing in this class
     * changes them.
     */
    private static final int IMAGE_SIZE = 2560;
    private static final int IMAGE_COMPRESSION = 75;
    private FirebaseConnectionInterface firebaseConnectionInterface;
    /**
     * Starts false, so the constructor always resolves production endpoints; only setTestServer
     * changes it.
     */
    private boolean isTestServer = false;
    private String serverDomain;
    private String voteFrontServer;
    private String ssf;
    private String userAgent;
    /**
     * Keyed by listID.hashCode() rather than the ID string; getNextToken and setListNextToken hash
     * the same way, and the map lives only as long as this instance.
     */
    private final Map<Integer, String> nextTokenMap = new HashMap<>();
    private BelsatroCampaignModule campaignModule = null;

    private String appKey;
    private BelsatroShopManagerInterface shopManager;
    /**
     * Printable ASCII from space to tilde, minus the separators ( ) < > @ , : \ " [ ] ? = { };
     * slash, semicolon and space stay allowed, so the User-Agent layout survives sanitizing.
     */
    private static final String ALLOWED_CHARS_REGEX = "[\\x20-\\x7E&&[^()<>@,:\\\\\"\\[\\]?={}]]";

    /**
     * Uses isTestServer's initial false value; the app name and User-Agent are not touched here.
     */
    public BelsatroConfigSettings(Context context) {
        updateServerData(context);
    }

    /**
     * Acts only when no app name is stored: it asks BelsatroSDK for app data and stores its title
     * through setAppName, which also rebuilds the User-Agent; a null data result leaves the name
     * unset.
     */
    private void checkAppName() {
        if (CTextUtils.isEmpty(getAppName())) {
            BelsatroSDK.getBelsatroAppData()
                    .onData(data -> {
                        if (data != null) {
                            setAppName(data.getTitle());
                        }
                    }).load();
        }
    }

    /**
     * Returns silently when the app data, its config or its app-wide topic is missing; otherwise
     * it looks up the topic in Realm and decides in the result callback whether to follow it.
     */
    public static void checkAppWideTopicFollow(BelsatroAppData appData) {
        if (appData == null) {
            return;
        }

        BelsatroAppConfig appConfig = appData.getConfig();
        if (appConfig == null) {
            return;
        }

        TopicData topicData = appConfig.getAppWideTopic();
        if (topicData == null) {
            return;
        }

        final String topicKey = topicData.getTopicKey();
        BelsatroRealmHelper.read(realm -> {
                    TopicData localTopic = TopicData.getTopic(realm, topicKey);
                    // copyFromRealm detaches the object so it can still be read in onResult after
                    // the read's Realm instance is closed.
                    return localTopic == null ? null : realm.copyFromRealm(localTopic);
                }).onResult(localTopic -> {
                    // Follows only when there is no local record or its follow state is null; a
                    // stored true or false is left as is, so an earlier local unfollow is not
                    // overridden.
                    if (localTopic == null || localTopic.isFollowing() == null) {
                        BelsatroTopicManager.followTopic(topicKey);
                    } else {
                        QLog.d(TAG, "Local topic found, no need to follow app topic[%s]", topicKey);
                    }
                }).runTransactionAsync();
    }

    /**
     * Keeps each character that matches ALLOWED_CHARS_REGEX and drops the rest, e.g. "Café (x)"
     * becomes "Caf x"; an empty input gives an empty string, and value must not be null.
     */
    private static String sanitizeHeaderValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.toString(c).matches(ALLOWED_CHARS_REGEX)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Stores first, then rebuilds the User-Agent so later requests use the new name at once.
     */
    private void setAppName(String appName) {
        BelsatroSettings.preferences().storeString(BELSATRO_APP_NAME, appName);
        updateUserAgent();
    }

    /**
     * All three endpoints depend on the same flag, so they switch together; the method must run
     * again after the flag changes, as setTestServer does.
     */
    private void updateServerData(Context context) {
        serverDomain = (isTestServer ? context.getString(R.string.belsatro_test_server_base_domain) : context.getString(R.string.belsatro_server_base_domain));
        voteFrontServer = (isTestServer ? context.getString(R.string.belsatro_psf_test_domain) : context.getString(R.string.belsatro_psf_domain));
        ssf = (isTestServer ? context.getString(R.string.belsatro_api_ssf_test) : context.getString(R.string.belsatro_api_ssf_prod));
    }

    /**
     * Without a stored app name, the belsatro_user_agent string is used. The name is lowercased
     * and spaces become hyphens, e.g. "My App" becomes "my-app". Sanitizing runs after formatting
     * so manufacturer and model are filtered too.
     */
    private void updateUserAgent() {
        String appName = getAppName();

        if (CTextUtils.isEmpty(appName)) {
            appName = BelsatroSettings.getString(R.string.belsatro_user_agent);
        }

        String appVersionName = BelsatroSettings.config().getVersionName();
        String packageName = BelsatroSettings.config().getPackageName();
        // SDK_INT is the API level (e.g. 33), not the release name.
        String androidVersionName = String.valueOf(Build.VERSION.SDK_INT);
        String androidManufacturer = Build.MANUFACTURER;
        // E.g. app name "my-app", version 1.2 and API level 33 give "my-app/1.2 (<package>;
        // Android; 33; <manufacturer>; <model>)" before sanitizing.
        String androidModel = Build.MODEL;
        if (!CTextUtils.isEmpty(appName)) {
            appName = appName.toLowerCase().replace(" ", "-");
        }

        // User-Agent format is: appName/versionName (packageName; OS; OSVersion; Manufacturer; Model)
        userAgent = String.format("%s/%s (%s; Android; %s; %s; %s)",
                appName, appVersionName, packageName, androidVersionName, androidManufacturer, androidModel);

        // Remove characters that are not allowed in a header value.
        userAgent = sanitizeHeaderValue(userAgent);
    }

    /**
     * A start screen key that matches no stored BelsatroScreenData clears both the start screen
     * and the alternative start screen. A null key never matches, so it is cleared as well.
     */
    public void checkStartScreen() {
        BelsatroSettings.start().getStartingScreen(startScreenKey -> {
            BelsatroRealmHelper.read(realm -> {
                        boolean isOk = false;
                        // Linear scan over every stored screen, calling equals on each screen's
                        // key with the start key as the argument.
                        RealmResults<BelsatroScreenData> screens = realm.where(BelsatroScreenData.class).findAll();
                        for (BelsatroScreenData screen : screens) {
                            if (screen.getKey().equals(startScreenKey)) {
                                isOk = true;
                                break;
                            }
                        }
                        if (isOk) {
                            QLog.d(TAG, "Start screen key[%s] is OK", startScreenKey);
                        } else {
                            QLog.w(TAG, "Start screen key[%s] is NOT OK", startScreenKey);
                            // Both values are cleared together so that neither keeps pointing at a
                            // screen key with no stored BelsatroScreenData.
                            BelsatroSettings.start().setAltStartingScreen(null);
                            BelsatroSettings.start().setStartScreenKey(null);
                        }
                    })
                    .runTransactionAsync();
        });
    }

    /**
     * Returns null when unset, which is the case checkAppName and updateUserAgent test for.
     */
    public String getAppName() {
        return BelsatroSettings.preferences().loadString(BELSATRO_APP_NAME, null);
    }

    public BelsatroCampaignModule getCampaignModule() {
        return campaignModule;
    }

    public String getDefaultLanguage() {
        Context context = BelsatroSettings.getContext();
        return context.getString(R.string.belsatro_language_default);
    }

    /**
     * Generated once and then persisted, so later calls return the same value until the preference
     * is cleared; every call logs it.
     */
    public String getDeviceID() {
        String deviceID = BelsatroSettings.preferences().loadString(BELSATRO_DEVICE_ID, null);

        // If no device id exists yet, generate a random id and store it.
        if (CTextUtils.isEmpty(deviceID)) {
            deviceID = UUID.randomUUID().toString();
            BelsatroSettings.preferences().storeString(BELSATRO_DEVICE_ID, deviceID);
        }
        d("Device ID: %s", deviceID);

        return deviceID;
    }

    /**
     * A cached token is delivered synchronously. Without one, it asks the Firebase interface and
     * caches the answer through setFCMToken before passing it on. If no interface is set, the
     * listener gets null.
     */
    public void getFCMToken(BelsatroResultListener<String> listener) {
        String token = BelsatroSettings.preferences().loadString(BELSATRO_FCM_TOKEN, null);
        if (!CTextUtils.isEmpty(token)) {
            d("FCM token: %s", token);
            listener.onResult(token);
        } else {
            FirebaseConnectionInterface firebaseHelper = BelsatroSettings.config().getFirebaseConnectionInterface();
            if (firebaseHelper == null) {
                w("Could not get FXM token: Firebase helper is null");
                listener.onResult(null);
            } else {
                firebaseHelper.getCloudMessagingToken(fcmToken -> {
                    d("FCM token: %s", fcmToken);
                    setFCMToken(fcmToken);
                    listener.onResult(fcmToken);
                });
            }
        }
    }

    public String getFallbackScreenKey() {
        return BelsatroSettings.preferences().loadString(APP_FALLBACK_SCREEN, null);
    }

    public FirebaseConnectionInterface getFirebaseConnectionInterface() {
        return firebaseConnectionInterface;
    }

    /**
     * Defaults to an empty string rather than null, unlike the app name and fallback screen key.
     */
    public String getFirebaseKey() {
        return BelsatroSettings.preferences().loadString(BELSATRO_FIREBASE_KEY, "");
    }

    public int getImageCompression() {
        return IMAGE_COMPRESSION;
    }

    public int getImageSize() {
        return IMAGE_SIZE;
    }

    /**
     * Returns null both for a null listID (with a warning) and for a list with no stored token.
     */
    public String getNextToken(String listID) {
        if (listID == null) {
            w("empty listID when getting next token");
            return null;
        }
        return nextTokenMap.get(listID.hashCode());
    }

    /**
     * Calculates the optimal column count that satisfies both itemMaxWidth (ideal)
     * and itemMinWidth (that has to be respected) constraints.
     *
     * @param context         The context
     * @param itemMaxWidth    The item max width in dp
     * @param itemMinWidth    The item min width in dp
     * @param minimumEdgeSize The minimum percent of the screen the columns have to occupy
     * @return The optimal column count
     */
    public int getOptimalColumnCount(Context context, float itemMaxWidth, float itemMinWidth, float minimumEdgeSize) {
        Resources resources = context.getResources();
        float screenWidthDp = resources.getConfiguration().screenWidthDp;
        float density = resources.getDisplayMetrics().density;
        float screenWidth = screenWidthDp * density;
        float screenWidthToUse = screenWidth * minimumEdgeSize;
        // Worked example: screenWidthDp 400, density 2, minimumEdgeSize 0.9 gives 720;
        // itemMaxWidth 300 gives ceil(2.4) = 3 columns of 240; with itemMinWidth 260, 240 < 260,
        // so the count becomes (int)(720 / 260) = 2.
        int columnCount = (int) Math.ceil(screenWidthToUse / itemMaxWidth);
        double widthPerColumn = (double) screenWidthToUse / columnCount;

        // if the columns would be narrower than itemMinWidth,
        // fit as many columns of itemMinWidth as possible instead.
        if (widthPerColumn < itemMinWidth) {
            columnCount = (int) ((double) screenWidthToUse / itemMinWidth);
        }
        // A count of 0 falls back to the resource default, e.g. itemMinWidth 800 against 720 gives
        // (int)0.9 = 0.
        return columnCount > 0 ? columnCount : resources.getInteger(R.integer.default_column_count);
    }

    /**
     * In portrait or square screens it returns the belsatro_feed_max_width dimension; in landscape
     * the dimension is ignored.
     */
    public int getOptimalMaxContentWidth() {
        Resources resources = BelsatroSettings.getContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int maxWidth = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_feed_max_width);
        // In landscape, use 70% of the screen width.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            int diff = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels);
            // Truncated by the int cast, e.g. a 2001 px wide screen gives 1400.
            maxWidth = (int) (displayMetrics.widthPixels * 0.7);
        }
        QLog.d(TAG, "getOptimalMaxContentWidth() screenSize[%s, %s] maxWidth: %s", displayMetrics.widthPixels, displayMetrics.heightPixels, maxWidth);
        return maxWidth;
    }


    /**
     * Looks up the package info of the context's own package; on NameNotFoundException it returns
     * "unknown", which then appears in the User-Agent.
     */
    public String getPackageName() {
        Context context = BelsatroSettings.getContext();
        String packageName;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageName = packageManager.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            w(e, "Problem getting package info");
            packageName = "unknown";
        }
        return packageName;
    }

    /**
     * The empty default is what lets setProviderKey tell a first key from a replacement.
     */
    public String getProviderKey() {
        return BelsatroSettings.preferences().loadString(BELSATRO_PROVIDER_KEY, "");
    }

    public String getSSF() {
        return ssf;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public BelsatroShopManagerInterface getShopManager() {
        return shopManager;
    }

    /**
     * Built lazily on first use; after that, only setAppName rebuilds it, so a change to the
     * test-server flag alone leaves it as is.
     */
    public String getUserAgent() {
        if (CTextUtils.isEmpty(userAgent)) {
            updateUserAgent();
        }
        return userAgent;
    }

    /**
     * Same lookup as getPackageName, returning "unknown" when the package info can't be found.
     */
    public String getVersionName() {
        Context context = BelsatroSettings.getContext();
        String versionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            w(e, "Problem getting package info");
            versionName = "unknown";
        }
        return versionName;
    }

    public String getVoteFrontServer() {
        return voteFrontServer;
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public boolean isContestFirebaseConnectionEnabled() {
        return BelsatroSettings.preferences().loadBoolean(IS_CONTEST_FIREBASE_CONNECTION_ENABLED, true);
    }

    /**
     * The bool resource is only the default; once updateAppData or setDataServiceEnabled stores a
     * value, that value wins.
     */
    public boolean isDataServiceEnabled() {
        return BelsatroSettings.preferences().loadBoolean(IS_DATA_SERVICE_ENABLED, BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_data_service_enabled));
    }

    public void setCampaignModule(BelsatroCampaignModule campaignModule) {
        this.campaignModule = campaignModule;
    }

    public void setContestFirebaseConnectionEnabled(boolean enabled) {
        BelsatroSettings.preferences().storeBoolean(IS_CONTEST_FIREBASE_CONNECTION_ENABLED, enabled);
    }

    public void setDataServiceEnabled(boolean enabled) {
        d("setDataServiceEnabled(%s)", enabled);
        BelsatroSettings.preferences().storeBoolean(IS_DATA_SERVICE_ENABLED, enabled);
    }

    /**
     * Once stored, getFCMToken answers from this value without asking Firebase.
     */
    public void setFCMToken(String token) {
        BelsatroSettings.preferences().storeString(BELSATRO_FCM_TOKEN, token);
    }

    public void setFallbackScreenKey(String screenKey) {
        BelsatroSettings.preferences().storeString(APP_FALLBACK_SCREEN, screenKey);
    }

    public void setFirebaseConnectionInterface(FirebaseConnectionInterface firebaseConnectionInterface) {
        this.firebaseConnectionInterface = firebaseConnectionInterface;
    }

    public void setFirebaseKey(String key) {
        d("setFirebaseKey: %s", key);
        BelsatroSettings.preferences().storeString(BELSATRO_FIREBASE_KEY, key);
    }

    /**
     * A null listID is ignored; a null nextToken is stored and reads back as null, the same as a
     * missing token.
     */
    public void setListNextToken(String listID, String nextToken) {
        if (listID == null) {
            return;
        }
        d("[%s]NextToken: %s", listID, nextToken);
        nextTokenMap.put(listID.hashCode(), nextToken);
    }

    /**
     * Anonymous login happens only when the key goes from empty to non-empty, e.g. "" to "abc"
     * logs in, "abc" to "def" does not; the new key is stored before the login call.
     */
    public void setProviderKey(String key) {
        d("setProviderKey: %s", key);
        String oldKey = getProviderKey();
        BelsatroSettings.preferences().storeString(BELSATRO_PROVIDER_KEY, key);
        if (CTextUtils.isEmpty(oldKey) && !CTextUtils.isEmpty(key)) {
            BelsatroSDK.loginProviderAnonymous();
        }
    }

    public void setShopManager(BelsatroShopManagerInterface shopManager) {
        this.shopManager = shopManager;
    }

    /**
     * Endpoints are re-read with the new flag before checkAppName runs.
     */
    public void setTestServer(boolean isTest) {
        isTestServer = isTest;
        updateServerData(BelsatroSettings.getContext());
        checkAppName();
    }

    /**
     * Data for any app key other than start().getAppKey() is ignored. The config flags, topic
     * check and start-screen check run before the profile check, so they still apply when the
     * profile is missing. Provider and Firebase keys, the dictionary and web intercepts need the
     * profile.
     */
    public void updateAppData(BelsatroAppData appData) {
        if (appData == null) {
            w("AppData is null");
            return;
        }

        if (!appData.getKey().equals(BelsatroSettings.start().getAppKey())) {
            d("App key does not match apps personal app key");
            return;
        }

        setAppName(appData.getTitle());
        appKey = appData.getKey();
        BelsatroAppConfig appConfig = appData.getConfig();
        if (appConfig != null) {
            setDataServiceEnabled(appConfig.isDataServiceEnabled());
            setContestFirebaseConnectionEnabled(appConfig.isContestFirebaseConnection());
        }

        // Uses the same appData object, so the topic check does not reload app data.
        checkAppWideTopicFollow(appData);

        checkStartScreen();

        StudioAppProfile profile = appData.getStudioAppProfile();
        if (profile == null) {
            w("AppProfile is null");
            return;
        }

        // May trigger an anonymous login if this is the first non-empty provider key.
        setProviderKey(profile.getProviderKey());

        setFirebaseKey(profile.getFirebaseProject());

        // Runs last, after the provider and Firebase keys are stored.
        BelsatroSettings.updateDictionary();
        InitHelper.loadWebIntercepts(BelsatroSettings.getContext());
    }

}

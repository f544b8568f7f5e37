/*
 * Builds cache-then-network loaders for the SDK's content types, and passes setup, login and
 * server choice on to BelsatroSettings. Each getter fills a new BelsatroSdkHelper with a key, a
 * Realm lookup, an optional server request and a freshness interval, then returns it without
 * running anything. The caller adds listeners and then calls load() or getData() on the helper.
 * init(Context) has to run first, because the key getters and the user calls read the settings it
 * sets up.
 */
package com.belsatro.sdk;

import android.content.Context;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.app.FetchAppData;
import com.belsatro.sdk.service.web.request.app.FetchSingleScreen;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticle;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.FetchSingleContest;
import com.belsatro.sdk.service.web.request.contest.FetchSingleParticipant;
import com.belsatro.sdk.service.web.request.convention.FetchSingleConvention;
import com.belsatro.sdk.service.web.request.convo.FetchConvoData;
import com.belsatro.sdk.service.web.request.feed.FetchSingleFeed;
import com.belsatro.sdk.service.web.request.feed.FetchSingleFeedPage;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.service.web.request.map.FetchMap;
import com.belsatro.sdk.service.web.request.survey.FetchSurvey;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.sdk.util.CTextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static entry point. Each getter builds a BelsatroSdkHelper from a key, a local Realm lookup, an
 * optional server request and a freshness interval. The helper runs the lookup and the request
 * only when load() or getData() is called on it.
 */
public final class BelsatroSDK {

    /**
     * Log tag used only by the default anonymous-login listener below.
     */
    private static final String TAG = "BelsatroSDK";

    private static final String NO_APP_KEY = "app-unknown-";

    /**
     * One ShopHelper held for the life of the class; shop() returns this same instance and init
     * uses it to check expired subscriptions.
     */
    private static final ShopHelper shopSDK = new ShopHelper();

    /**
     * Private, so no instance can be made outside the class; every member is static.
     */
    private BelsatroSDK() {
    }

    /**
     * Returns the BelsatroSettings appKey that you passed when initializing the SDK.
     *
     * @return BelsatroSettings appKey.
     */
    public static String getAppKey() {
        // Reads the key through BelsatroSettings.start(), while the provider and Firebase keys
        // come from BelsatroSettings.config().
        return BelsatroSettings.start().getAppKey();
    }

    /**
     * Get Single BelsatroArticle without callbacks
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroArticleData> getArticle(@Nullable String articleKey) {
        BelsatroSdkHelper<BelsatroArticleData> helper = new BelsatroSdkHelper<>();
        helper.setTag("article-helper");

        // The helper uses key only to build its server error message, so it changes neither the
        // lookup nor the request.
        helper.key = articleKey;
        // The lookup returns an unmanaged copy made by copyFromRealm, or null when no article
        // matches; the helper treats null as a cache miss.
        helper.dataTransaction = BelsatroRealmHelper.read(realm -> {
            BelsatroArticleData article = BelsatroArticleData.getArticle(realm, articleKey);
            if (article == null) {
                return null;
            }
            return realm.copyFromRealm(article);
        });

        // When CTextUtils.isEmpty reports the key empty, request stays null, so a cache miss ends
        // in the helper's error callback with code -1 instead of a network call.
        if (!CTextUtils.isEmpty(articleKey)) {
            helper.request = new FetchSingleArticle(articleKey);
        }

        // One day, 86,400,000 ms, is the age the helper's staleness check compares the article's
        // update time against.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(1));

        return helper;
    }

    /**
     * Get BelsatroAppData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData() {
        // Uses the app key stored in BelsatroSettings.
        return getBelsatroAppData(getAppKey());
    }

    /**
     * Get BelsatroAppData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData(@Nullable String appKey) {
        BelsatroSdkHelper<BelsatroAppData> helper = new BelsatroSdkHelper<>();
        helper.setTag("app-helper");

        helper.key = appKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            BelsatroAppData appData = BelsatroAppData.getAppData(realm, appKey);
            if (appData == null) {
                return null;
            }
            return realm.copyFromRealm(appData);
        });

        if (!CTextUtils.isEmpty(appKey)) {
            helper.request = new FetchAppData(appKey);
        }

        // Seven days, 604,800,000 ms, so app data counts as fresh far longer than the helper's
        // 15-minute default.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * Get contest participants ordered by most votes.
     *
     * @param contestKey the contest key.
     * @return the helper with  List of participant data arrays.
     */
    @NotNull
    public static BelsatroSdkHelper<List<BelsatroParticipantData>> getContestParticipants(@NotNull String contestKey) {
        // Uses MOST_VOTED as the default order.
        return getContestParticipants(contestKey, FetchContestParticipants.ParticipantOrder.MOST_VOTED);
    }

    /**
     * getContestParticipants(@NotNull String contestKey, @NotNull ParticipantOrder order)
     *
     * @param contestKey the contest key.
     * @param order      the order that participants request.
     * @return the helper with  List of participant data arrays.
     */
    @NotNull
    public static BelsatroSdkHelper<List<BelsatroParticipantData>> getContestParticipants(@NotNull String contestKey, @NotNull FetchContestParticipants.ParticipantOrder order) {
        BelsatroSdkHelper<List<BelsatroParticipantData>> helper = new BelsatroSdkHelper<>();
        helper.setTag("participants-helper");

        helper.key = contestKey;
        helper.dataTransaction = BelsatroRealmHelper.read(realm -> {
            List<BelsatroParticipantData> contestParticipants = BelsatroParticipantData.getContestParticipants(realm, contestKey, order);
            // An empty list becomes null so the helper sees no cached participants and goes to the
            // server; a non-empty list is checked for staleness one element at a time.
            return contestParticipants.isEmpty() ? null : contestParticipants;
        });

        if (!CTextUtils.isEmpty(contestKey)) {
            helper.request = new FetchContestParticipants(contestKey, null, order, null);
        }

        // No interval is set here, so the helper's 15-minute default decides when cached
        // participants count as stale.
        return helper;
    }

    /**
     * Get BelsatroContestData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroContestData> getContest(@Nullable String contestKey) {
        BelsatroSdkHelper<BelsatroContestData> helper = new BelsatroSdkHelper<>();
        helper.setTag("contest-helper");

        helper.key = contestKey;
        helper.dataTransaction = BelsatroRealmHelper.read(realm -> {
            // The contest is handed back as the lookup returns it, with no copyFromRealm step as
            // in the article getter.
            return BelsatroContestData.getContest(realm, contestKey);
        });

        if (!CTextUtils.isEmpty(contestKey)) {
            helper.request = new FetchSingleContest(contestKey);
        }

        // As with participants, the 15-minute default interval applies.
        return helper;
    }

    /**
     * Get BelsatroConventionData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroConventionData> getConvention(@Nullable String conventionKey) {
        BelsatroSdkHelper<BelsatroConventionData> helper = new BelsatroSdkHelper<>();
        helper.setTag("screen-helper");

        helper.key = conventionKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // Takes the first convention whose "key" field equals conventionKey; a null result
            // counts as a cache miss.
            BelsatroConventionData convention = RealmQueryHelper.findFirstByField(realm, BelsatroConventionData.class, "key", conventionKey);
            if (convention == null) {
                return null;
            }
            return realm.copyFromRealm(convention);
        });

        if (!CTextUtils.isEmpty(conventionKey)) {
            helper.request = new FetchSingleConvention(conventionKey);
        }

        // 28 days is 2,419,200,000 ms, which is beyond int range; toMillis returns a long, so the
        // value is kept whole.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(28));

        return helper;
    }

    /**
     * Get Single BelsatroConvo without callbacks
     */
    @NotNull
    public static BelsatroSdkHelper<ConvoData> getConvo(@Nullable String convoKey) {
        BelsatroSdkHelper<ConvoData> helper = new BelsatroSdkHelper<>();
        helper.setTag("convo-helper");

        helper.key = convoKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            ConvoData convoData = RealmQueryHelper.findFirstByField(realm, ConvoData.class, "key", convoKey);
            if (convoData == null) {
                return null;
            }
            return realm.copyFromRealm(convoData);
        });

        // The request is set even for an empty key, unlike the article and feed getters, so a
        // cache miss always reaches FetchConvoData.
        helper.request = new FetchConvoData(convoKey);

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * Get Single BelsatroFeed without callbacks
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroFeedData> getFeed(@Nullable String feedKey) {
        BelsatroSdkHelper<BelsatroFeedData> helper = new BelsatroSdkHelper<>();
        helper.setTag("feed-helper");

        helper.key = feedKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            BelsatroFeedData feed = BelsatroFeedData.getFeedData(realm, feedKey);
            if (feed == null) {
                return null;
            }
            return realm.copyFromRealm(feed);
        });

        if (!CTextUtils.isEmpty(feedKey)) {
            helper.request = new FetchSingleFeed(feedKey);
        }

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(1));

        return helper;
    }

    /**
     * Loads one page of a feed. The Realm lookup uses pageKey alone, while the request needs
     * feedKey, pageKey and untilDate, and it is left out only when feedKey is empty.
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroFeedPageData> getFeedPage(@NotNull String feedKey, @NotNull String pageKey, @Nullable Date untilDate) {
        BelsatroSdkHelper<BelsatroFeedPageData> helper = new BelsatroSdkHelper<>();
        helper.setTag("feed-page-helper");

        // key holds feedKey, not pageKey, so an error message names the feed rather than the page.
        helper.key = feedKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            BelsatroFeedPageData feedPage = BelsatroFeedPageData.getFeedPageData(realm, pageKey);
            if (feedPage == null) {
                return null;
            }
            return realm.copyFromRealm(feedPage);
        });

        if (!CTextUtils.isEmpty(feedKey)) {
            helper.request = new FetchSingleFeedPage(feedKey, pageKey, untilDate);
        }

        // Two days, 172,800,000 ms.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(2));

        return helper;
    }

    /**
     * Returns the FirebaseKey that you passed when initializing the SDK.
     *
     * @return FirebaseKey
     */
    public static String getFirebaseKey() {
        return BelsatroSettings.config().getFirebaseKey();
    }

    /**
     * Get BelsatroImageData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroImageData> getImage(@Nullable String imageKey) {
        BelsatroSdkHelper<BelsatroImageData> helper = new BelsatroSdkHelper<>();
        helper.setTag("image-helper");

        helper.key = imageKey;
        // Works like the article lookup: an unmanaged copy, or null on a miss.
        helper.dataTransaction = BelsatroRealmHelper.read(realm -> {
            BelsatroImageData image = BelsatroImageData.getImage(realm, imageKey);
            if (image == null) {
                return null;
            }
            return realm.copyFromRealm(image);
        });

        // Always set, whatever imageKey holds, so a miss always goes to the server.
        helper.request = new FetchImageData(imageKey);

        // 180 days, 15,552,000,000 ms, is the longest interval in this class.
        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(180));

        return helper;
    }

    /**
     * Get Single BelsatroMap without callbacks
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroMapData> getMap(@NotNull String mapKey) {
        BelsatroSdkHelper<BelsatroMapData> helper = new BelsatroSdkHelper<>();
        helper.setTag("map-helper");

        helper.key = mapKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // Matches on the "key" field; the first match is copied out of Realm.
            BelsatroMapData map = RealmQueryHelper.findFirstByField(realm, BelsatroMapData.class, "key", mapKey);
            if (map == null) {
                return null;
            }
            return realm.copyFromRealm(map);
        });

        // Always set; FetchMap gets null as its second argument.
        helper.request = new FetchMap(mapKey, null);

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * Get BelsatroMyProfile
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroMyProfile> getMyProfile() {
        BelsatroSdkHelper<BelsatroMyProfile> helper = new BelsatroSdkHelper<>();
        helper.setTag("myProfile-helper");

        // The key comes from the logged-in user's settings and appears only in error messages.
        helper.key = BelsatroSettings.user().getMyUserKey();
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // The profile comes from BelsatroSettings.user().getMyProfile and is returned as
            // given, with no copy step here.
            return BelsatroSettings.user().getMyProfile(realm);
        });

        // FetchMyProfile takes no key, so this request is always present.
        helper.request = new FetchMyProfile();

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * Returns the ProviderKey that you passed when initializing the SDK.
     *
     * @return ProviderKey
     */
    public static String getProviderKey() {
        return BelsatroSettings.config().getProviderKey();
    }

    /**
     * Get BelsatroScreenData
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroScreenData> getScreenData(@Nullable String screenKey) {
        BelsatroSdkHelper<BelsatroScreenData> helper = new BelsatroSdkHelper<>();
        helper.setTag("screen-helper");

        helper.key = screenKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // Copied out of Realm on a hit; null on a miss sends the helper to the server.
            BelsatroScreenData screen = BelsatroScreenData.getScreen(realm, screenKey);
            if (screen == null) {
                return null;
            }
            return realm.copyFromRealm(screen);
        });

        if (!CTextUtils.isEmpty(screenKey)) {
            helper.request = new FetchSingleScreen(screenKey);
        }

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * get single participant data and callbacks
     *
     * @param participantKey for single participant data
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroParticipantData> getSingleParticipant(@Nullable String participantKey) {
        BelsatroSdkHelper<BelsatroParticipantData> helper = new BelsatroSdkHelper<>();
        helper.setTag("participant-helper");

        helper.key = participantKey;
        helper.dataTransaction = BelsatroRealmHelper.read(realm -> {
            // Returned as the lookup gives it, with no copy step; the helper's 15-minute default
            // interval applies.
            return BelsatroParticipantData.getContestParticipant(realm, participantKey);
        });

        if (!CTextUtils.isEmpty(participantKey)) {
            helper.request = new FetchSingleParticipant(participantKey, null);
        }

        return helper;
    }

    /**
     * Get Single BelsatroSurvey without callbacks
     */
    @NotNull
    public static BelsatroSdkHelper<BelsatroSurveyData> getSurvey(@NotNull String surveyKey) {
        BelsatroSdkHelper<BelsatroSurveyData> helper = new BelsatroSdkHelper<>();
        helper.setTag("survey-helper");

        helper.key = surveyKey;
        helper.dataTransaction = BelsatroRealmHelper.transaction(realm -> {
            // Matches the first survey by its "key" field and copies it out.
            BelsatroSurveyData surveyData = RealmQueryHelper.findFirstByField(realm, BelsatroSurveyData.class, "key", surveyKey);
            if (surveyData == null) {
                return null;
            }
            return realm.copyFromRealm(surveyData);
        });

        // Always set, so a cache miss always makes a network call.
        helper.request = new FetchSurvey(surveyKey);

        helper.setUpdateInterval(TimeUnit.DAYS.toMillis(7));

        return helper;
    }

    /**
     * Must run before the other methods here, because the key getters and the user calls all read
     * from BelsatroSettings. Settings are initialised first, before the expired-subscription check
     * runs.
     */
    public static void init(Context context) {
        BelsatroSettings.init(context);
        BelsatroSDK.shop().checkExpiredSubscriptions();
    }

    /**
     * login
     */
    public static void loginProvider(@NotNull String accessToken, @NotNull BelsatroLoginListener belsatroLoginListener) {
        // Same as the three-argument overload with a null payload; both take the provider key from
        // the settings.
        BelsatroSettings.user().loginProvider(getProviderKey(), accessToken, null, belsatroLoginListener);
    }

    /**
     * Creates an anonymous provider
     */
    public static void loginProviderAnonymous() {
        // Runs anonymous registration with a listener that only logs the result, so callers of
        // this overload get no callback.
        BelsatroSDK.loginProviderAnonymous(new BelsatroProviderRegisterListener() {
            @Override
            public void onRegisterFail(int statusCode, @Nullable ProviderError error) {
                // Logs the status code and the error's code, or the text "null" when no
                // ProviderError came back.
                QLog.d(TAG, "Anonymous login failed with error code %s.\n%s", statusCode, error != null ? error.getCode() : "null");
            }

            @Override
            public void onRegisterSuccess(int statusCode) {
                QLog.d(TAG, "Anonymous login success.");
            }
        });
    }

    /**
     * Logout
     */
    public static void logout() {
        BelsatroSettings.user().logout();
    }

    /**
     * Set the server that should be used
     * true  - Go to the test environment
     * false - Go to the production environment
     *
     * @param testServerOn the boolean to enable or disable test server environment
     */
    public static void setTestServer(boolean testServerOn) {
        BelsatroSettings.config().setTestServer(testServerOn);
    }

    /**
     * Returns the shared ShopHelper created when the class loaded.
     */
    public static ShopHelper shop() {
        return shopSDK;
    }

    /**
     * login with an optional provider payload
     */
    public static void loginProvider(@NotNull String accessToken, @Nullable ProviderRegistrationRequest.ProviderPayloadBuilder payload, @NotNull BelsatroLoginListener belsatroLoginListener) {
        BelsatroSettings.user().loginProvider(BelsatroSDK.getProviderKey(), accessToken, payload, belsatroLoginListener);
    }

    /**
     * Creates an anonymous provider
     */
    public static void loginProviderAnonymous(@NotNull BelsatroProviderRegisterListener registerListener) {
        // The provider key is read from the settings at call time, so init must already have run.
        BelsatroSettings.user().loginProviderAnonymous(BelsatroSDK.getProviderKey(), registerListener);
    }
}

/*
 * Configures the SDK once per process in onCreate. It starts the SDK, picks the server from a
 * resource flag and installs the studio implementations of the SDK's factories and services. It
 * also registers for the participant-edited event and for unauthorized votes. It then builds the
 * email sign-in and the list of provider sign-ins that the getters hand out; both are null until
 * onCreate has run.
 */
package com.belsatro.studio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.campaign.BelsatroCampaignManager;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.shop.BelsatroShopManager;
import com.belsatro.studio.analytics.BelsatroFirebaseAnalyticsHelper;
import com.belsatro.studio.android.R;
import com.belsatro.studio.content.BelsatroStudioContentFactory;
import com.belsatro.studio.database.FirebaseDatabaseHelper;
import com.belsatro.studio.notifications.topic.BelsatroStudioTopicManager;
import com.belsatro.studio.profile.BelsatroStudioAuth;
import com.belsatro.studio.profile.StudioEmailAuth;
import com.belsatro.studio.profile.auth.StudioAppleAuthProvider;
import com.belsatro.studio.profile.auth.StudioFirebaseAuthProvider;
import com.belsatro.studio.splash.BelsatroSplashFactory;
import com.belsatro.studio.splash.SplashActivity;

import java.util.Arrays;
import java.util.Collection;

/**
 * The app: starts the SDK and hands it the studio layer's parts (content factory, start intent,
 * analytics and topic sinks, shop manager, Firebase database), and holds the sign-in providers.
 */
public class BelsatroStudioApplication extends Application {

    private Collection<BelsatroStudioAuth> studioProviderAuths;
    private StudioEmailAuth emailAuth;

    // Event 45, a participant edited on its edit screen: the upload screen, handed its key, sends
    // the edit to the server. Held here, as the event service holds its callbacks weakly.
    private final Handler.Callback participantEdited = msg -> {
        // The event number is checked before the message data is read, so other events are passed
        // over without touching their bundles.
        String participantKey = msg.what == 45 ? msg.getData().getString("intent_participant_key") : null;
        // Returning false leaves other events, and a participant-edited event without a key,
        // unhandled by this callback.
        if (participantKey == null) return false;
        startActivity(new BelsatroUploadImageFragment.UploadIntentBuilder().setParticipantKey(participantKey).build(this));
        return true;
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK is started before any of its settings or services below are touched.
        BelsatroSDK.init(this);
        // The boolean resource belsatro_test_server selects the test server when true.
        BelsatroSDK.setTestServer(getResources().getBoolean(R.bool.belsatro_test_server));
        // The content factory returns null for every content key, so the app adds no screen types
        // of its own.
        BelsatroSettings.factory().setContentFactory(new BelsatroStudioContentFactory() {
            @Override
            public BelsatroContentFragment makeAppContentFragment(Context context, String contentKey, Uri internalUri, Bundle bundle) {
                return null;
            }
        });
        BelsatroSettings.start().setStartIntent(new Intent(this, SplashActivity.class));
        BelsatroAnalyticService.setFirebaseAnalytics(new BelsatroFirebaseAnalyticsHelper(this));
        BelsatroTopicManager.setTopicInterface(new BelsatroStudioTopicManager());
        BelsatroEventService.getInstance().addCallback(participantEdited);
        // A vote the user may not give unsigned takes them to sign-in (the login flow).
        BelsatroVoteService.getInstance().setUnAuthorizedVoteListener(contestKey -> new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").openContent());
        BelsatroSettings.config().setShopManager(new BelsatroShopManager());
        BelsatroSettings.config().setCampaignModule(new BelsatroCampaignManager());
        FirebaseDatabaseHelper.init(getString(R.string.firebase_database_url));

        emailAuth = new StudioEmailAuth();
        // Arrays.asList gives a fixed-size list. Its entries, in this order the google.com and
        // facebook.com providers and the Apple one, can be read or replaced but not added or
        // removed.
        studioProviderAuths = Arrays.asList(
                new StudioFirebaseAuthProvider("google.com"),
                new StudioFirebaseAuthProvider("facebook.com"),
                new StudioAppleAuthProvider());
    }

    /**
     * The app has no splash screen of its own: the SDK's backup splash is shown.
     */
    public BelsatroSplashFactory getSplashFactory() {
        return null;
    }

    public Collection<BelsatroStudioAuth> getStudioProviderAuths() {
        return studioProviderAuths;
    }

    public StudioEmailAuth getEmailAuth() {
        return emailAuth;
    }
}

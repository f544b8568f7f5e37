/*
 * Runs the app's startup screen: it starts several background jobs and moves to the first real
 * screen once all of them have finished. The jobs are loading app data (an optional offline
 * resource, then online), resolving a deep link, the consent check and a Play update check. Each
 * job is a FutureTask that returns true, stored by name in a shared map. Callbacks either run or
 * cancel a task and then call scheduleSplashReady, which restarts a delay before onSplashReady
 * checks that every task is done and builds the screen stack. A timer set 20 seconds after
 * onCreate navigates anyway unless consent is still pending.
 */
package com.belsatro.studio.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BelsatroBaseActivity {

    /**
     * Splash delay in milliseconds, used at start and whenever the splash fragment reports a
     * duration of zero or less.
     */
    static final long DEFAULT_SPLASH_DURATION = 600L;
    private static final String CONSENT_TASK = "consent";
    /**
     * Startup tasks keyed by name; adding a task under an existing name replaces it. addSplashTask
     * and isAllTasksCompleted lock on this map.
     */
    private final Map<String, Future<Boolean>> tasks = new HashMap<>();

    private ActivityResultLauncher<Intent> consentResultListener;
    private ActivityResultLauncher<Intent> studioProfileLauncher;
    /**
     * Runs when the consent activity returns RESULT_OK or when consent was already given, and is
     * cancelled on any other result; either way it counts as done.
     */
    private FutureTask<Boolean> consentTask;
    /**
     * Delay in milliseconds between the latest task callback and the readiness check;
     * onAppSetupCompleted replaces it with the fragment's value.
     */
    private long splashDuration = DEFAULT_SPLASH_DURATION;


    /**
     * Set by onLinkSuccess; openDefaultNavScreen uses it only when the launch extras give no
     * internal URL.
     */
    private OnBelsatroContentClick deepLinkClick;
    private ConsentSettingsData consentData;

    private AbstractSplashFragment splashFragment;
    /**
     * Set only when Play reports an update and the policy is "suggested" or "forced"; it is pushed
     * last in openDefaultNavScreen, so it sits on top of the stack.
     */
    private Intent updateIntent;
    private boolean isLoginRequiredAtStartup;
    /**
     * Set by the timeout runnable so a later onSplashReady does not navigate a second time.
     */
    private boolean fallbackNavigated;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a factory-made fragment is rebuilt on a configuration change; the backup fragment
        // is kept, and nothing is rebuilt before a fragment exists.
        if( splashFragment == null || splashFragment instanceof BelsatroBackupSplashScreenFragment ) {
            return;
        }
        // Replace the current splash fragment with a fresh one from the splash factory
        splashFragment = getSplashFactoryFragment();
        if( splashFragment == null ) {
            return;
        }
        splashFragment.onSplashActivityCreate(this);
        changeFragment(R.id.splash_activity_root, splashFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        d("SplashActivity start");

        // The androidx splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen( this);
        super.onCreate(savedInstanceState);

        // Activity result launchers have to be registered before the activity is started, which is
        // why both are created here.
        consentResultListener = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
            int resultCode = result.getResultCode();
            d("onConsentResultListener: %s", resultCode);
            if (consentTask != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // Running or cancelling the task marks it done, and either one unblocks
                    // isAllTasksCompleted.
                    consentTask.run();
                } else {
                    consentTask.cancel(true);
                }
            }
            scheduleSplashReady();
        });

        // Whatever the profile screen returns, navigation is tried again; if login is still
        // required and the user is still anonymous, the profile screen opens again.
        studioProfileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> openDefaultNavScreen()
        );

        setContentView(R.layout.splash_activity);

        setNavigationBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_navigation_bar_color));
        setStatusBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_status_bar_color));

        splashFragment = getSplashFactoryFragment();
        if (splashFragment != null) {
            splashFragment.onSplashActivityCreate(this);
            changeFragment(R.id.splash_activity_root, splashFragment);
        }
        // Load app data.
        addSplashTask(loadAppData(), "Load app data");
        // Only the app-data and deep-link tasks exist at first. The consent and update tasks are
        // added in onAppSetupCompleted before the app-data task finishes, so no readiness check
        // can miss them.
        addSplashTask(handleDynamicLink(), "Dynamic Link task");
        // Stop waiting for the tasks after a timeout
        BelsatroWorkService.runOnUiThreadDelayed(skipTasksCompletedCheck, TimeUnit.SECONDS.toMillis(20));
    }

    /**
     * Returns null when the application is not a BelsatroStudioApplication or has no factory;
     * onAppSetupCompleted then installs the backup fragment.
     */
    private AbstractSplashFragment getSplashFactoryFragment() {
        Context context = getApplicationContext();
        if( context instanceof BelsatroStudioApplication) {
            BelsatroSplashFactory splashFactory = ((BelsatroStudioApplication) context).getSplashFactory();
            if (splashFactory != null) {
                return splashFactory.makeSplashFragment();
            }
        }
        return null;
    }

    private void analyticAppOpen() {
        BelsatroAnalytic.event("app")
                        .setAction("open")
                        .addData("key", BelsatroSDK.getAppKey())
                        .log();
    }


    /**
     * A launch URI whose text contains "ctype" is resolved through Firebase Dynamic Links. Any
     * other URI, or a launch with no data (a null URL), goes through BelsatroUtil.link() instead.
     * The returned task finishes only from one of the link callbacks.
     */
    private Future<Boolean> handleDynamicLink() {
        FutureTask<Boolean> task = new FutureTask<>( () -> true);
        // This is a way to get deeplink data from Firebase
        String deepLinkUrl = null;
        boolean fromFirebase = false;

        Intent intent = getIntent();
        Uri data = intent.getData();
        if( data != null ) {
            deepLinkUrl = data.toString();
            fromFirebase = data.toString().contains("ctype");
        }
        if( fromFirebase ) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnCompleteListener( complete -> onLinkComplete(task) )
                    .addOnSuccessListener(pendingDynamicLinkData -> {
                        // A missing link leaves the task open here, so onLinkComplete's delayed
                        // check cancels it.
                        if (pendingDynamicLinkData == null ||
                            pendingDynamicLinkData.getLink() == null) {
                            return;
                        }
                        onLinkSuccess( pendingDynamicLinkData.getLink().toString(), task);
                    })
                    .addOnFailureListener(failure -> onLinkFail(null, task))
                    .addOnCanceledListener(() -> onLinkFail(null, task));
            return task;
        }

        BelsatroUtil.link().setDeepLink(deepLinkUrl)
                .onSuccessListener(result -> onLinkSuccess(result, task))
                .onFailureListener(result -> onLinkFail(result, task))
                .processLink();
        return task;
    }

    /**
     * The complete listener fires on every outcome. The 300 ms delay lets the success or failure
     * listener finish the task first; only a task left open is cancelled.
     */
    private void onLinkComplete( FutureTask<Boolean> task) {
        d("DeepLink on Complete");
        // Cancel the task if no success or failure callback has finished it shortly after completion
        BelsatroWorkService.runOnUiThreadDelayed( () -> {
            if( !task.isDone()) {
                task.cancel(true);
                scheduleSplashReady();
            }
        }, 300L);
    }

    /**
     * Cancelling counts as done, so a failed or cancelled link lookup does not hold up the splash.
     */
    private void onLinkFail(@Nullable Integer errorResult, FutureTask<Boolean> task) {
        w("DeepLink get cancelled", "getDynamicLink:onFailure:onCanceled");
        task.cancel(true);
        scheduleSplashReady();
    }

    private void onLinkSuccess( String result, FutureTask<Boolean> task) {
        w("DeepLink get Success");
        // A null result still runs the task, so navigation goes ahead without a deep-link target.
        if( result != null ) {
            deepLinkClick = BelsatroUtil.link(result).clickFromUrl();
        }
        task.run();
        scheduleSplashReady();
    }

    private Future<Boolean> loadAppData() {
        d("loadAppData()");
        // The callable only returns true; run() serves to mark the job finished.
        FutureTask<Boolean> task = new FutureTask<>( () -> true);

        loadOfflineAppData( task);
        return task;
    }

    private void loadOfflineAppData( FutureTask<Boolean> task) {
        // The offline data resource is optional; without one, loading goes straight to the online
        // fetch.
        Integer appDataRawRes = BelsatroSettings.start().getOfflineAppDataResource();
        if( appDataRawRes == null ) {
            loadOnlineAppData(task);
            return;
        }
        BelsatroWorkService.execute(() -> {

            InputStream in = null;
            InputStreamReader inReader = null;
            JsonReader jsonObjectSource = null;
            try {
                Gson gson = BelsatroRealm.getGsonParser();
                in = getResources().openRawResource(appDataRawRes);
                inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                jsonObjectSource = new JsonReader(inReader);
                BelsatroAppData json = gson.fromJson(jsonObjectSource,BelsatroAppData.class);
                // Offline data is stored only when its key matches the SDK app key. A mismatch is
                // logged and skipped, and a null parse is skipped without a log.
                if( json != null && BelsatroSDK.getAppKey().equals(json.getKey())) {
                    BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(json))
                            .onAfterTransaction(success ->
                                    d("Offline app data loading success[%s]", success))
                            .runTransactionSync();
                } else if( json != null ) {
                    w("Offline app data does not match app key");
                }
            } catch( Exception ex ) {
                w(ex, "Error loading offline app data");
            } finally {
                // Closes the stream, reader and JSON reader together, including any left null when
                // opening failed early.
                BelsatroUtil.file().close(in, inReader, jsonObjectSource);
            }
            // The online fetch follows the offline attempt whether or not that attempt stored
            // anything.
            loadOnlineAppData(task);
        });
    }

    private void loadOnlineAppData( FutureTask<Boolean> task) {
        // Refresh interval of one day (86,400,000 ms). The app-data task is completed only through
        // onData, so if onData never fires the task stays open until the 20-second timeout.
        BelsatroSDK.getBelsatroAppData(BelsatroSettings.start().getAltStartingApp())
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .onData(result -> {
                    d("App data fetched!");
                    onAppSetupCompleted(task);
                    BelsatroAnalyticService.updateAnalyticConsent();
                })
                .load();
    }

    private void onAppSetupCompleted( FutureTask<Boolean> afterSplashTask) {

        // Get the app data from Realm.
        BelsatroRealmHelper.read(realm -> {
            BelsatroAppData data = BelsatroAppData.getAppData(realm, BelsatroSettings.start().getAltStartingApp());
            if( data != null ) {
                // copyFromRealm gives an unmanaged copy that can be used after the read closes.
                data = realm.copyFromRealm(data);
            }
            return data;
        }).onResult(appData -> {
            if( appData == null) {
                e("App data is null");
                // Cancelling counts as done, but nothing is scheduled here, so the readiness check
                // waits for another callback or the timeout.
                afterSplashTask.cancel(true);
                return;
            }

            consentData = appData.getConsent();
            // Consent
            Runnable consentSegment = () -> {
                if (consentData != null) {
                    // handleStartConsentCheck returns null without a start consent or launcher,
                    // and addSplashTask ignores null.
                    addSplashTask(handleStartConsentCheck(consentData.getStartConsent()), CONSENT_TASK);
                }
            };

            // The fragment may take over consent by returning true and running the segment itself
            // later. With no factory fragment at this point, the consent check is started here.
            if( consentData != null &&
                (splashFragment == null || !splashFragment.handleConsentTask(consentSegment))) {
                consentSegment.run();
            }

            // Registered before the app-data task runs, so the next readiness check waits for the
            // update lookup.
            addSplashTask(checkForAnUpdate(appData.getUpdatePolicy()), "Check for an app update on Google Play");
            BelsatroSettings.config().setFallbackScreenKey(appData.getFallbackScreen());

            BelsatroSplashData splash = appData.getSplash();

            // The backup fragment gets the launch extras and, if the splash has an image, its
            // image key.
            if( splashFragment == null ) {
                splashFragment = new BelsatroBackupSplashScreenFragment();
                Bundle args = new Bundle();
                args.putBundle("intent_launch_intent_extras", getIntent().getExtras());
                if( splash != null ) {
                    BelsatroImageData image = splash.getImage();
                    if( image != null ) {
                        args.putString("intent_image_key", image.getImageKey());
                    }
                }
                splashFragment.setArguments(args);
                changeFragment(R.id.splash_activity_root, splashFragment);
            }

            splashFragment.onAppDataLoaded(appData);

            // For example, a fragment that reports 0 leaves the delay at 600 ms.
            splashDuration = splashFragment.getSplashDuration();
            if( splashDuration <= 0 ) {
                splashDuration = DEFAULT_SPLASH_DURATION;
            }

            isLoginRequiredAtStartup = appData.getConfig().isLoginRequiredAtStartup();

            d("app setup complete");

            // Anonymous login completes the task on both success and failure, so startup never
            // stops on a login error. The return prevents the task from running twice.
            if( !BelsatroSettings.user().isLoggedIn() ) {
                BelsatroSDK.loginProviderAnonymous(
                        new BelsatroProviderRegisterListener() {
                            @Override
                            public void onRegisterSuccess(int loginStateCode) {
                                d("Splash anonymous login success.");
                                afterSplashTask.run();
                                scheduleSplashReady();
                            }

                            @Override
                            public void onRegisterFail(int loginStateCode, @Nullable ProviderError providerError) {
                                d("Anonymous login failed with error code %s.\n%s",
                                        loginStateCode, providerError != null ? providerError.getCode() : "null");
                                afterSplashTask.run();
                                scheduleSplashReady();
                            }
                });
                return;
            } else {
                BelsatroSettings.user().checkAccessToken();
            }
            afterSplashTask.run();
            scheduleSplashReady();
        }).runTransactionAsync();
    }

    /**
     * A null policy cancels the task at once. Any other outcome runs the task, and only
     * "suggested" or "forced" with an available update also sets updateIntent.
     */
    private Future<Boolean> checkForAnUpdate( BelsatroUpdatePolicy policy ) {
        FutureTask<Boolean> task = new FutureTask<>( () -> true);

        if( policy == null ) {
            task.cancel(true);
            scheduleSplashReady();
        } else {
            // Check for update
            AppUpdateManager updateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> taskUpdate = updateManager.getAppUpdateInfo();
            taskUpdate.addOnSuccessListener(appUpdateInfo -> {
                if( appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    String policyName = policy.getPolicy();
                    // Only the suggested and forced policies open the update screen
                    if( "suggested".equals(policyName) ||
                        "forced".equals(policyName)) {
                        OnBelsatroContentClick cause = new OnBelsatroContentClick();
                        cause.setData(policy);
                        updateIntent = cause.makeBelsatroContentIntent(this);
                    }
                }
                task.run();
                scheduleSplashReady();
            });
            taskUpdate.addOnFailureListener(e -> {
                w(e, "App update check fail");
                task.run();
                scheduleSplashReady();
            });
        }
        return task;
    }

    /**
     * Returns null without consent data or a launcher. The consent screen opens when there is no
     * stored record for the key or the stored version is lower; for example, stored version 1
     * against required version 2 launches it, and equal versions run the task at once.
     */
    public Future<Boolean> handleStartConsentCheck( BelsatroConsentData consent) {
        if( consent == null || consentResultListener == null ) {
            return null;
        }
        consentTask = new FutureTask<>( () -> true);
        BelsatroRealmHelper.read( realm -> {
            String consentKey = consent.getKey();
            int version = consent.getVersion();
            BelsatroUserConsentData userConsent = realm.where(BelsatroUserConsentData.class)
                    .equalTo("consentKey", consentKey)
                    .findFirst();

            if (userConsent == null || userConsent.getVersion() < version) {
                String intentUrl = "belsatro://consent/" + consentKey;
                Intent intent = OnBelsatroContentClick.internalUrl(intentUrl).makeBelsatroContentIntent(this, false);
                // The launcher is checked again because this callback runs later, after the Realm
                // read.
                if( consentResultListener != null ) {
                    d("handleStartConsent");
                    consentResultListener.launch(intent);
                }
            } else {
                d("consent has already been given: %s", userConsent.toString());
                consentTask.run();
            }

        }).runTransactionAsync();
        return consentTask;
    }

    /**
     * Null tasks are dropped, so callers can pass an optional job straight through.
     */
    public void addSplashTask( Future<Boolean> task, String name) {
        if ( task == null ) {
            return;
        }
        synchronized( tasks ) {
            tasks.put( name, task);
        }
    }

    /**
     * Returns false only if some task is not yet done. A cancelled task counts as done and is only
     * logged.
     */
    private boolean isAllTasksCompleted() {
        boolean completed = true;
        Set<String> keys;
        synchronized( tasks ) {
            keys = tasks.keySet();
            for (String key : keys) {
                Future<Boolean> task = tasks.get(key);
                if (task == null) {
                    w("task[%s] is null", key);
                    continue;
                }
                if( !task.isDone() ) {
                    d("task[%s] not done", key);
                    completed = false;
                    continue;
                } else if ( task.isCancelled() ) {
                    w("task[%s] is canceled", key);
                    continue;
                }
                i("task[%s] is done", key);
            }
        }
        return completed;
    }

    /**
     * Runs 20 seconds after onCreate. While consent is pending it returns without rescheduling, so
     * navigation then waits for the consent result. Otherwise it navigates even if some tasks are
     * unfinished.
     */
    private final Runnable skipTasksCompletedCheck = () -> {
        // Keep waiting while the consent task is still pending
        Future<Boolean> consentTask;
        consentTask = tasks.get(CONSENT_TASK);
        if( consentTask != null && !consentTask.isDone() && !consentTask.isCancelled() ) {
            return;
        }
        if( !isAllTasksCompleted() ) {
            w("not all tasks completed, proceeding to skip");
        }
        fallbackNavigated = true;
        openDefaultNavScreen();
    };

    /**
     * A single runnable instance lets cancelDelayedUiTask remove the pending call before it is
     * posted again.
     */
    private final Runnable splashReadyRunnable = this::onSplashReady;

    /**
     * Each call restarts the delay, so only the last one counts. For example, with 600 ms,
     * callbacks at 100 ms and 400 ms lead to one check at 1000 ms.
     */
    public void scheduleSplashReady() {
        d("Schedule splash end for: %d", splashDuration);
        BelsatroWorkService.cancelDelayedUiTask(splashReadyRunnable);
        if( splashDuration > 0) {
            BelsatroWorkService.runOnUiThreadDelayed(splashReadyRunnable, splashDuration);
        } else {
            i("Splash fragment handles when splash screen is ready");
        }
    }

    /**
     * Does nothing after the timeout has navigated. If tasks are still open it waits for the next
     * schedule call. On success it cancels the timeout so that cannot navigate as well.
     */
    private void onSplashReady() {
        if (fallbackNavigated) {
            return;
        }
        if (!isAllTasksCompleted()) {
            d("Not all tasks completed");
            return;
        }
        BelsatroWorkService.cancelDelayedUiTask(skipTasksCompletedCheck);
        analyticAppOpen();
        openDefaultNavScreen();
    }

    /**
     * The target comes from the "intent_internal_url" extra, then "internal_url", then the deep
     * link. A fragment that overrides navigation, or a required login for an anonymous user, stops
     * the process before the asynchronous starting-screen lookup.
     */
    private void openDefaultNavScreen() {
        Intent intent = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String internalUrl = bundle.getString("intent_internal_url");
            if (CTextUtils.isEmpty(internalUrl)) {
                internalUrl = bundle.getString("internal_url");
            }

            if (!CTextUtils.isEmpty(internalUrl)) {
                d("internal_url: " + internalUrl);
                OnBelsatroContentClick link = BelsatroUtil.link(internalUrl).clickFromUrl();
                if (link != null) {
                    intent = link.makeBelsatroContentIntent(this);
                }
            }
        }
        if (intent == null) {
            if( deepLinkClick != null) {
                intent = deepLinkClick.makeBelsatroContentIntent(this);
            }
        }

        if( splashFragment != null && splashFragment.isSplashNavigationOverridden() ) {
            // The splash fragment handles the navigation itself
            return;
        }

        if( isLoginRequiredAtStartup && BelsatroSettings.user().isAnonymous() ) {
            Intent loginIntent = new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").makeBelsatroContentIntent(this, false);
            if( loginIntent != null && studioProfileLauncher != null ) {
                studioProfileLauncher.launch(loginIntent);
            }
            return;
        }

        Intent finalIntent = intent;
        BelsatroSettings.start().getStartingScreen(screenKey -> {

            d("start screen: %s", screenKey);

            Intent startingIntent = new OnBelsatroContentClick()
                    .setOpaque(true)
                    .setScreenKey(screenKey)
                    .makeBelsatroContentIntent(this);

            // With startActivities the last intent ends up on top: starting screen, then link
            // target, then update screen, then the fragment's screens.
            ArrayList<Intent> intents = new ArrayList<>();
            intents.add(startingIntent);
            if (finalIntent != null) {
                intents.add(finalIntent);
            }

            if( updateIntent != null ) {
                intents.add(updateIntent);
            }

            if( splashFragment != null ) {
                intents.addAll(splashFragment.getSplashNavigationTopStack(this));
            }

            // When only the starting screen is present it is started on its own; otherwise the
            // whole stack is started together.
            if (intents.size() == 1 && startingIntent != null) {
                ContextCompat.startActivity(this, startingIntent, null);
            } else {
                ContextCompat.startActivities(this, intents.toArray(new Intent[0]));
            }
            finish();
            // The fade transition is applied right after finishing so the splash fades into the
            // new stack.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    /**
     * Back presses are passed to checkOnBackListeners from the base activity.
     */
    @Override
    public void handleOnBackPressed() {
        checkOnBackListeners();
    }

    /**
     * Only forwards to the base class; the consent and profile results arrive through the
     * launchers registered in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

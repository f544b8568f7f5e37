/*
 * Splash screen launched with an app key extra. It logs an app-open analytic, shows the title and
 * image from any copy of the app data already in Realm, then loads fresh data through the SDK.
 * With fresh data it posts PostQrAppOpen and, after a 1.2 s delay, opens the app's default screen
 * and finishes. Without fresh data it finishes at once. onCreate must bind the views before
 * calling updateContent, because the update writes into them.
 */
package com.belsatro.studio.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;

import java.util.concurrent.TimeUnit;

/**
 * Loads the data of another app and opens its default screen.
 */
public class BelsatroOtherAppLaunchActivity extends BelsatroBaseActivity {

    public final static String APP_KEY = "intent_app_key";

    private TextView appTitle;
    private ProgressBar loadingSpinner;

    private ImageView imageView;

    private String getAppKey() {
        String appKey = getIntent().getStringExtra(APP_KEY);
        if (appKey == null) {
            // A missing extra becomes "-", so the analytic and the Realm and SDK lookups never
            // receive a null key.
            return "-";
        }
        return appKey;
    }

    private void navigate(BelsatroAppData data) {
        // Without a default nav item there is nowhere to go, so the splash closes immediately.
        if (data.getDefaultNavItem() == null) {
            finish();
            return;
        }
        String defaultNavKey = data.getDefaultNavItem().getScreenKey();
        // The fallback screen is set in the global config before the target screen is opened.
        BelsatroSettings.config().setFallbackScreenKey(data.getFallbackScreen());
        d("App[%s] defaultNavScreen[%s]", data.getKey(), defaultNavKey);

        // Waits 1200 ms on the UI thread so the splash stays visible. The activity finishes
        // whether or not an intent could be built.
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            loadingSpinner.setVisibility(View.GONE);
            Intent intent = new OnBelsatroContentClick().setOpaque(true).setScreenKey(defaultNavKey).makeBelsatroContentIntent(this);
            if (intent != null) {
                ContextCompat.startActivity(this, intent, null);
            }
            finish();
        }, 1200L);
    }

    private void otherAppOpenAnalytic() {
        BelsatroAnalytic
                .event("app")
                .setAction("open")
                .addData("key", getAppKey())
                .log();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belsatro_other_app_splash_activity);
        loadingSpinner = findViewById(R.id.belsatro_other_app_loading_phase_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_primary_dark);
        appTitle = findViewById(R.id.belsatro_other_app_title);
        imageView = findViewById(R.id.belsatro_other_app_image);
        // White placeholder until updateContent supplies the real image.
        imageView.setImageResource(R.color.belsatro_white);

        otherAppOpenAnalytic();
        updateContent();
    }

    /**
     * Launch flow: shows the app data stored in realm, then loads the app data.
     * If the app data is found, posts the app open request and navigates to its default screen,
     * otherwise closes the activity.
     */
    public void updateContent() {
        BelsatroRealmHelper.transaction(realm -> {
                    BelsatroAppData appData = BelsatroAppData.getAppData(realm, getAppKey());
                    if (appData == null) {
                        return null;
                    }
                    // copyFromRealm detaches the object so it can still be read in onResult after
                    // the transaction has closed.
                    appData = realm.copyFromRealm(appData);
                    return appData;
                }).onResult(appData -> {
                    if (appData != null) {
                        updateContent(appData);
                    }

                    // The fresh load starts whether or not cached data was found, so a first-time
                    // app still loads.
                    BelsatroSDK.getBelsatroAppData(getAppKey())
                            .onData(fetchedAppData -> {
                                // Null data is ignored here because updateContent returns early on
                                // null.
                                updateContent(fetchedAppData);
                                if (fetchedAppData != null) {
                                    PostQrAppOpen postQrAppOpen = new PostQrAppOpen(fetchedAppData.getKey());
                                    postQrAppOpen.runRequest();
                                    navigate(fetchedAppData);
                                } else {
                                    //app does not exist
                                    finish();
                                }
                            })
                            .setUpdateInterval(TimeUnit.MINUTES.toMillis(1L))
                            .load();
                })
                .runTransactionAsync();
    }

    private void updateContent(BelsatroAppData data) {
        // Data without a default nav item is not shown, matching navigate, which finishes in that
        // case.
        if (data == null || data.getDefaultNavItem() == null) {
            return;
        }

        appTitle.setText(data.getTitle());
        appTitle.setVisibility(View.VISIBLE);

        BelsatroImageData imageData = data.getImage();
        BelsatroSplashData splashData = data.getSplash();

        // Image order: app image, splash image, toolbar image, then the Belsatro logo.
        if (imageData == null && splashData != null) {
            imageData = splashData.getImage();
        }

        if (imageData == null) {
            imageData = data.getImage();
        }
        if (imageData == null) {
            BelsatroToolbarData toolbarData = data.getToolbarData();
            if (toolbarData != null) {
                imageData = toolbarData.getImage();
            }
        }

        // The logo is passed as the chooser's default resource and is also set directly when no
        // image was found.
        if (imageData != null) {
            imageData.getImageChooser()
                    .setDefaultResource(R.drawable.belsatro_ic_belsatro_logo)
                    .to(imageView);
        } else {
            imageView.setImageResource(R.drawable.belsatro_ic_belsatro_logo);
        }
    }
}

package com.belsatro.sdk.activity.web;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.androidbrowserhelper.trusted.QualityEnforcer;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

/**
 * Launches the url given in the intent as a Trusted Web Activity and finishes.
 */
public class BelsatroTWA extends BelsatroBaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent_url extra may be missing.
        String link = getIntent().getStringExtra("intent_url");

        // parse or fail
        Uri uri;
        try {
            // Uri.parse throws on a null link, which ends the activity without launching.
            uri = Uri.parse(link);
        } catch (Exception ignore) {
            w(ignore, "Error making uri");
            finish();
            return;
        }

        // make it
        TwaLauncher launcher = new TwaLauncher(this);

        // go for it
        d("Launch TWA: %s", link);
        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(uri);

        // check color scheme
        if (BelsatroSettings.getBoolean(R.bool.belsatro_twa_dark_scheme)) {
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        }

        // make intent
        launcher.launch(
                builder,
                new QualityEnforcer(),
                null, null, null
        );

        // finish this base activity
        finish();
    }
}

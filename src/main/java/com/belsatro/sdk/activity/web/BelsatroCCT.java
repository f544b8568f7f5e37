package com.belsatro.sdk.activity.web;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Opens the url given in the intent in a Custom Tab and finishes.
 */
public class BelsatroCCT extends BelsatroBaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent_url extra may be missing.
        String link = getIntent().getStringExtra("intent_url");

        // parse or fail
        Uri uri;
        try {
            // Uri.parse throws on a null link.
            uri = Uri.parse(link);
        } catch (Exception ignore) {
            w(ignore, "Error making uri");
            // On a parse failure nothing is launched and the activity ends.
            finish();
            return;
        }

        // make intent
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // dark scheme
        if (BelsatroSettings.getBoolean(R.bool.belsatro_twa_dark_scheme)) {
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        }

        // build it
        CustomTabsIntent customTabsIntent = builder.build();

        // Launch the webpage
        d("Launching CCT: %s", link);
        customTabsIntent.launchUrl(this, uri);

        // finish this base activity
        finish();
    }
}

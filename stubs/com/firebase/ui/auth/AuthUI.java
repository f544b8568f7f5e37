// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.AuthUI: builds the sign-in intent for a list of
// providers. There is no FirebaseUI sign-in screen here: the intent (action SIGN_IN_ACTION, provider ids
// in EXTRA_PROVIDERS) is only what a test or a host may answer.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String SIGN_IN_ACTION = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "extra_providers";
    public static final String EXTRA_LOGO = "extra_logo";
    public static final String EXTRA_THEME = "extra_theme";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private final String providerId;

        public IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }
    }

    public final class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                if (config != null) providers.add(config.getProviderId());
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * The intent here names no activity, only an action and extras; FirebaseUI's build()
         * returns an explicit intent for its own sign-in activity.
         */
        public Intent build() {
            return new Intent(SIGN_IN_ACTION)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providers)
                    .putExtra(EXTRA_LOGO, logo)
                    .putExtra(EXTRA_THEME, theme);
        }
    }
}

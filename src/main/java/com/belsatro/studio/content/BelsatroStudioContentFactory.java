package com.belsatro.studio.content;

import defaults.ContentDefaults;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.profile.BelsatroReAuthFragment;
import com.belsatro.studio.profile.StudioSignUpFragment;
import com.belsatro.studio.profile.edit.StudioEditProfileFragment;

public abstract class BelsatroStudioContentFactory implements BelsatroContentFragmentFactory {

    private BelsatroContentFragment getStudioFragment(String contentKey, Uri internalUri, Bundle bundle) {
        // A switch on a null String throws, which is why makeContentFragment rejects null keys
        // first.
        switch (contentKey) {
            // "studio" picks the fragment by the last path segment of the internal URI; only
            // "profile" is known, and other segments end at the null below.
            case "studio" -> {
                if (internalUri == null) {
                    return null;
                }
                String host = internalUri.getLastPathSegment();
                if (TextUtils.isEmpty(host)) {
                    return null;
                }
                switch (host) {
                    case "profile":
                        return getLoginFlowFragment();
                    default:
                        break;
                }
            }
            case "re-auth" -> {
                // Needs no URI; a new fragment is made on each call.
                return new BelsatroReAuthFragment();
            }
        }
        return null;
    }

    @Override
    public boolean applyContentDefaults(BelsatroScreenActivity activity, String contentKey, Bundle extras) {
        // Returns whatever ContentDefaults.applyDefaults returns for this factory.
        return ContentDefaults.applyDefaults(this, activity, contentKey, extras);
    }

    /**
     * Override this method to apply custom internal paths and use data on it
     */
    @Override
    public Uri getInternalUri(String url, Bundle bundle) {
        return ContentDefaults.buildInternalUri(this, url, bundle);
    }

    public BelsatroContentFragment getLoginFlowFragment() {
        // Only a logged-in, non-anonymous user gets the edit profile screen; anonymous users and
        // logged-out users both get sign-up.
        if (BelsatroSettings.user().isLoggedIn()) {
            if (!BelsatroSettings.user().isAnonymous()) {
                return new StudioEditProfileFragment();
            } else {
                return new StudioSignUpFragment();
            }
        } else {
            return new StudioSignUpFragment();
        }
    }

    /**
     * Final implementation.
     * Subclasses implement {@link #makeAppContentFragment(Context, String, Uri, Bundle)} to create custom app related fragments;
     * when it returns null, the studio fragments are used.
     * @return app content fragment with default types included
     */
    @Override
    public final BelsatroContentFragment makeContentFragment(Context context, String contentKey, Bundle bundle) {
        if (contentKey == null) {
            //ignore null keys
            return null;
        }

        // The URI is built once and shared by the app and studio paths.
        Uri internalUri = getInternalUri(contentKey, bundle);
        // App fragments win; studio fragments are only the fallback.
        BelsatroContentFragment fragment = makeAppContentFragment(context, contentKey, internalUri, bundle);

        if (fragment == null) {
            fragment = getStudioFragment(contentKey, internalUri, bundle);
        }

        return fragment;
    }

    /**
     * Creates an app related content fragment, or returns null to fall back to the studio fragments.
     *
     * @return app related content fragment
     */
    public abstract BelsatroContentFragment makeAppContentFragment(Context context, String contentKey, Uri internalUri, Bundle bundle);
}

/*
 * Apple sign-in through Firebase's generic OAuth flow. A click builds an apple.com provider that
 * requests email and name and carries a locale parameter from settings, then lets FirebaseAuth run
 * the sign-in on the attached activity. Success and failure go to the inherited internalOnSuccess
 * and internalOnError, so this path never sets isAuthUsed and onAuthResult ignores results for it.
 */
package com.belsatro.studio.profile.auth;

import android.view.View;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;

import java.util.ArrayList;
import java.util.List;

public class StudioAppleAuthProvider extends StudioFirebaseAuthProvider {

    private static final String TAG = "C-AppleAuth";

    private final List<String> scopes = new ArrayList<String>() {{
        add("email");
        add("name");
    }};

    public StudioAppleAuthProvider() {
        // The "apple" ID maps to the APPLE auth ID, so isEnabled follows the profile's Apple flag.
        super("apple");
    }

    @Override
    public void onClick(View v) {
        OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
        builder.setScopes(scopes);
        builder.addCustomParameter("locale", BelsatroSettings.getString(R.string.belsatro_language_default));
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // A click before attachActivity, or after the activity was collected, does nothing and
        // starts no loading phase.
        if (weakActivity == null) return;
        BelsatroBaseActivity activity = weakActivity.get();
        if (activity == null) return;
        //Uses activity for Firebase login callback
        firebaseAuth.startActivityForSignInWithProvider(activity, builder.build())
                .addOnSuccessListener((AuthResult result) -> {
                    QLog.d(TAG, "activitySignIn:onSuccess:" + result.getUser());
                    internalOnSuccess(result);

                }).addOnFailureListener((Exception e) -> {
                    QLog.w(e, TAG, "activitySignIn:onFailure");
                    internalOnError(e);
                });
    }
}

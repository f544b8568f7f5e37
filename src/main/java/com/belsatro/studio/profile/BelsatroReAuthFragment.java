/*
 * Re-authentication screen built on the sign-up fragment: it reuses that layout with a re-auth
 * title and description, hides the secondary button, forgot-password link and bottom text, and
 * takes its profile phase from the login settings. updateContent loads app data, stores the
 * profile and calls updateAuthProviders. That method offers only the sign-in providers that are
 * both enabled for the app and already linked to the current Firebase user, each switched into
 * re-auth mode. Provider and email logins both report success to onLoginSuccess, which returns
 * RESULT_OK to the host activity and closes it.
 */
package com.belsatro.studio.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class BelsatroReAuthFragment extends StudioSignUpFragment {

    @Override
    public StudioProfilePhase getAppProfilePhase(StudioAppProfile appProfile) {
        // The login phase supplies the powered-by settings read in updateContent.
        return appProfile.getLogin();
    }

    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        super.onLayoutCreated(view, savedInstanceState);
        titleTextView.setText(BelsatroSettings.getString(R.string.belsatro_reauth_title));
        titleTextView.setVisibility(View.VISIBLE);
        descriptionText.setText(BelsatroSettings.getString(R.string.belsatro_reauth_description));
        descriptionText.setVisibility(View.VISIBLE);
        // The confirm button reuses the title string as its label.
        okText.setText(BelsatroSettings.getString(R.string.belsatro_reauth_title));

        secondaryButton.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.GONE);
        secondaryButtonDivider.setVisibility(View.GONE);
        bottomTextView.setVisibility(View.GONE);
    }

    @Override
    public void onLoginSuccess(BelsatroStudioAuth auth, boolean isNewUser) {
        Activity activity = getActivity();
        if (activity != null) {
            // The null intent means the caller gets only the RESULT_OK code; if the fragment is
            // detached, nothing is returned.
            activity.setResult(Activity.RESULT_OK, null);
            activity.finish();
        }
    }

    @Override
    public void onSecondaryButtonClick(View view) {

        Fragment fragment = new StudioSignUpFragment();
        // Copying the arguments keeps the flag and prefilled fields out of this fragment's own
        // bundle.
        Bundle args = new Bundle(getArguments());

        // When this screen was itself pushed from the other one, the flag is already set, and
        // going back returns there instead of stacking another fragment.
        if(args.getBoolean("intent_is_from_back_stack", false)) {
            pressBack();
        } else {
            args.putBoolean("intent_is_from_back_stack", true);
            args.putString("intent_filled_email", emailEditText.getText().toString());
            args.putString("intent_filled_password", passwordEditText.getText().toString());

            fragment.setArguments(args);
            addOnTop(fragment, true);
        }
    }

    @Override
    public void performEmailAuth(String email, String password) {
        if (emailAuth == null) {
            // -404 goes through the usual error handler when updateAuthProviders found no linked
            // email login.
            onLoginError(-404, null);
            return;
        }

        // Success and failure arrive asynchronously on the shared handlers; the success handler
        // finishes the activity.
        emailAuth.login(email, password)
                .onSuccess(this::onLoginSuccess)
                .onError(this::onLoginError);
    }

    @Override
    public void updateAuthProviders() {
        BelsatroSDK.getBelsatroAppData().onData(appData -> {

            BelsatroBaseActivity activity = (BelsatroBaseActivity) getActivity();
            if (activity == null) return;

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // Provider ids linked to the signed-in user. The set stays empty when no user is
            // signed in, so no provider passes the checks below.
            HashSet<String> activeFirebaseProviders = new HashSet<>();

            if (user != null) {
                for (UserInfo provider : user.getProviderData()) {
                    activeFirebaseProviders.add(provider.getProviderId());
                }
            }

            Context appContext = activity.getApplicationContext();
            ArrayList<BelsatroStudioAuth> available = new ArrayList<>();
            // Clearing first lets repeated calls rebuild the list without duplicate buttons.
            providersLayout.removeAllViews();

            if (appContext instanceof BelsatroStudioApplication) {
                BelsatroStudioApplication app = (BelsatroStudioApplication) appContext;
                Collection<BelsatroStudioAuth> providers = app.getStudioProviderAuths();
                if (providers != null) {
                    for (BelsatroStudioAuth authProvider : providers) {
                        // A provider is shown only if the app enables it and the user already has
                        // that provider linked.
                        if (authProvider.isEnabled(appData) && activeFirebaseProviders.contains(authProvider.getId())) {
                            authProvider.setReAuth(true);

                            d("re-auth with providerID[%s]", authProvider.getId());

                            authProvider.onSuccess(this::onLoginSuccess);
                            authProvider.onError(this::onLoginError);

                            available.add(authProvider);
                        }
                    }
                }

                StudioEmailAuth emailAuth = app.getEmailAuth();
                // Firebase lists email and password accounts under the provider id password, so
                // that id enables the email form alongside the email auth's own id.
                if(emailAuth != null && (activeFirebaseProviders.contains(emailAuth.getId()) || activeFirebaseProviders.contains("password"))) {
                    emailAuth.setReAuth(true);
                    this.emailAuth = emailAuth;
                }
            }

            // From here emailAuth is the field, which may hold the instance set just above or one
            // kept from an earlier call.
            emailLayout.setVisibility(emailAuth != null && emailAuth.isEnabled(appData) ? View.VISIBLE : View.GONE);

            if(emailAuth != null && (activeFirebaseProviders.contains(emailAuth.getId()) || activeFirebaseProviders.contains("password"))) {
                this.emailAuth.setReAuth(true);
                // user is not null here: the provider set is filled only when a user exists, so
                // the check above can pass only for a signed-in user.
                String email = user.getEmail();
                emailEditText.setText(email);
            }

            if (available.isEmpty()) {
                providersLayout.setVisibility(View.GONE);
                providersDivider.setVisibility(View.GONE);
            } else {
                providersLayout.setVisibility(View.VISIBLE);
                // The divider between the provider buttons and the email form appears only when
                // the email form is also shown.
                providersDivider.setVisibility(emailAuth == null || !emailAuth.isEnabled(appData) ? View.GONE : View.VISIBLE);

                for (BelsatroStudioAuth authProvider : available) {
                    View view = authProvider.getView(providersLayout);
                    // Each provider is attached to the host activity before its button is added.
                    authProvider.attachActivity(activity);
                    providersLayout.addView(view);
                }
            }
        }).load();
    }


    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {

        BelsatroSDK.getBelsatroAppData(BelsatroSettings.getString(R.string.belsatro_app_key))
                .onData(appData -> {
                    // If app data or the profile is missing, nothing is drawn and the providers
                    // are not refreshed either.
                    if (appData == null) return;

                    // Kept in the field too: the primary button sends nothing without it.
                    StudioAppProfile appProfile = studioAppProfile = appData.getStudioAppProfile();
                    if (appProfile == null) return;

                    updateAuthProviders();

                    StudioProfilePhase phase = getAppProfilePhase(appProfile);
                    if (phase == null) return;

                    if (phase.isPoweredByBelsatro()) {
                        String poweredByBelsatroLink = phase.getPoweredByBelsatroLink();
                        // An empty link keeps the logo visible but clears its click handler, so a
                        // link from a previous load is not reused.
                        if (!TextUtils.isEmpty(poweredByBelsatroLink)) {
                            poweredByBelsatroLogo.setOnClickListener(new OnBelsatroContentClick()
                                    .setTarget("web")
                                    .setWebUrl(poweredByBelsatroLink)
                                    .setOpenInBrowser(true));
                        } else {
                            poweredByBelsatroLogo.setOnClickListener(null);
                        }
                        poweredByBelsatroLogo.setVisibility(View.VISIBLE);
                    } else {
                        poweredByBelsatroLogo.setVisibility(View.GONE);
                    }
                }).load();
    }
}

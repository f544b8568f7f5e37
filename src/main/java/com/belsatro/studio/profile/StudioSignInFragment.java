/*
 * Sign-in screen built on the sign-up form: it relabels the buttons, shows the forgot-password
 * link, hides the password hint and consent views, and reads the login phase from the app profile.
 * The secondary button opens a sign-up screen prefilled with the typed email and password, unless
 * this screen was itself opened from sign-up, in which case it goes back. performEmailAuth passes
 * the credentials to emailAuth.login.
 */
package com.belsatro.studio.profile;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.android.R;

public class StudioSignInFragment extends StudioSignUpFragment {

    @Override
    public StudioProfilePhase getAppProfilePhase(StudioAppProfile studioAppProfile) {
        return studioAppProfile.getLogin();
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        super.onLayoutCreated(rootView, savedInstanceState);
        okText.setText(BelsatroSettings.getString(R.string.belsatro_sign_in));
        secondaryButton.setText(BelsatroSettings.getString(R.string.belsatro_create_account));
        forgotPasswordText.setVisibility(View.VISIBLE);
        passwordHintText.setVisibility(View.GONE);
        consentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSecondaryButtonClick(View v) {
        Fragment nextFragment = new StudioSignUpFragment();
        // Copies the current arguments, so the sign-up screen receives the same extras plus the
        // prefilled fields added below.
        Bundle bundle = new Bundle(getArguments());
        //Already opened from the sign up screen: go back instead of stacking another sign up screen
        if (bundle.getBoolean("intent_is_from_back_stack")) {
            pressBack();
            return;
        }
        //make it true once called from SignInFragment
        bundle.putBoolean("intent_is_from_back_stack", true);
        bundle.putString("intent_filled_email", emailEditText.getText().toString());
        bundle.putString("intent_filled_password", passwordEditText.getText().toString());
        nextFragment.setArguments(bundle);
        addOnTop(nextFragment, true);
    }

    @Override
    public void performEmailAuth(String email, String password) {
        //pass user credential to email auth logic
        if (emailAuth == null) {
            // The -404 code with no error data sends a missing handler through the normal login
            // error path.
            onLoginError(-404, null);
            return;
        }
        emailAuth.login(email, password).onSuccess(this::onLoginSuccess).onError(this::onLoginError);
    }
}

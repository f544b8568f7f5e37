/*
 * Password-reset screen built on the sign-up form. After the base layout is created it hides the
 * password field, provider buttons, dividers and secondary button, and relabels the confirm text.
 * Validation covers the email field only, and performEmailAuth sends that email to
 * emailAuth.resetPassword. Success shows a short toast, clears the loading flag and calls
 * onBackPressed; an error only clears the loading flag.
 */
package com.belsatro.studio.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.studio.android.R;

import java.util.List;

public class StudioResetPasswordFragment extends StudioSignUpFragment {

    private void onPasswordResetError(int errorCode, List<ErrorData> errorData) {
        setIsLoadingRequest(false);
    }

    private void onPasswordResetSuccess() {
        Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_done), Toast.LENGTH_SHORT).show();
        setIsLoadingRequest(false);
        onBackPressed();
    }

    @Override
    public boolean isAllInputsValid() {
        // Without an email auth handler nothing can be checked, so the form is reported invalid.
        if (emailAuth == null) return false;
        String email = emailEditText.getText().toString();
        // setError is treated as returning true when it attached an error to the field, so any
        // message from checkForErrorEmail blocks submission.
        if (setError(emailEditText, emailAuth.checkForErrorEmail(email))) {
            return false;
        }
        return true;
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        super.onLayoutCreated(rootView, savedInstanceState);
        forgotPasswordText.setVisibility(View.GONE);
        providersLayout.setVisibility(View.GONE);
        passwordInputLayout.setVisibility(View.GONE);
        providersDivider.setVisibility(View.GONE);
        secondaryButtonDivider.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        okText.setText(BelsatroSettings.getString(R.string.belsatro_forgot_password));
        if (passwordHintText != null) passwordHintText.setVisibility(View.GONE);
    }

    @Override
    public void onSecondaryButtonClick(View v) {
        pressBack();
    }

    @Override
    public void performEmailAuth(String email, String password) {
        if (emailAuth == null) {
            // With no handler the error path still runs, so setIsLoadingRequest(false) is called;
            // onPasswordResetError ignores the -404 code and the null error list.
            onPasswordResetError(-404, null);
            return;
        }
        // The password argument is not used, and both arguments of the success callback are
        // discarded.
        emailAuth.resetPassword(email)
                .onSuccess((a, b) -> onPasswordResetSuccess())
                .onError(this::onPasswordResetError);
    }

    @Override
    public void updateAuthProviders() {}

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle extras) {
        super.updateContent(activity, extras);
        setTitle(BelsatroSettings.getString(R.string.belsatro_forgot_password));
    }

    @Override
    public StudioProfilePhase getAppProfilePhase(StudioAppProfile studioAppProfile) {
        return null;
    }
}

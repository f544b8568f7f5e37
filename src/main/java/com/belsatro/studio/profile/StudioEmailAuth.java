/*
 * Email and password provider: it has no button view, does nothing when attached to an activity,
 * and is enabled when the app profile's auth methods allow email. register and login call Firebase
 * and on success continue into the inherited backend registration flow. resetPassword only sends
 * the reset email and reports success with isNewUser false. The two check methods validate form
 * input locally and return a localized error message, or null when the input is acceptable.
 */
package com.belsatro.studio.profile;

import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.FirebaseAuth;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

public class StudioEmailAuth extends BelsatroStudioAuth {

    private static final String LOG_TAG = "StudioEmailAuth";
    /**
     * Id this provider reports; the re-auth screen also accepts Firebase's password provider id
     * for it.
     */
    private static final String EMAIL_AUTH_ID = "email";

    static final int ERROR_CODE_INVALID_EMAIL = 1301;
    static final int ERROR_CODE_EMAIL_ALREADY_IN_USE = 1302;
    static final int ERROR_CODE_INVALID_PASSWORD = 1103;

    @Override
    public void attachActivity(BelsatroBaseActivity activity) {

    }

    @Override
    public boolean isEnabled(BelsatroAppData appData) {
        // Missing app data or a missing profile means email sign-in is off.
        if (appData == null) return false;

        StudioAppProfile profile = appData.getStudioAppProfile();
        if (profile == null) return false;
        if (profile.getAuthMethods().isEmail()) return true;
        return false;
    }

    @Override
    public View getView(ViewGroup parent) {
        // No provider button is built; the fragment shows a separate email form.
        return null;
    }

    @Override
    public String getId() {
        return EMAIL_AUTH_ID;
    }

    @Override
    public void onAuthResult(FirebaseAuthUIAuthenticationResult result) {
    }

    /**
     * The arguments come password first, then the email, the reverse of login; Firebase receives
     * them in email, password order.
     */
    public StudioEmailAuth register(String password, String username) {

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        firebaseAuth
                .createUserWithEmailAndPassword(username, password)
                .addOnSuccessListener(this::internalOnSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(() -> internalOnError(null));

        return this;
    }

    public BelsatroStudioAuth resetPassword(String username) {

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        firebaseAuth
                .sendPasswordResetEmail(username)
                .addOnSuccessListener(value -> onSuccess(this, false))
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(() -> internalOnError(null));

        return this;

    }

    public StudioEmailAuth login(String username, String password) {

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        // On success the inherited flow fetches the ID token and registers with the backend before
        // onSuccess fires.
        firebaseAuth
                .signInWithEmailAndPassword(username, password)
                .addOnSuccessListener(this::internalOnSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(() -> internalOnError(null));

        return this;
    }

    public String checkForErrorEmail(String email){
        String error = null;

        // Returns null when the email is valid, so callers treat a non-null value as the message
        // to show.
        if(email == null || !BelsatroUtil.api().isValidServerEmail(email)) {
            error = BelsatroSettings.getString(R.string.belsatro_invalid_email);
        }
        return error;
    }

    public String checkForErrorPassword(String password) {
        final int minPasswordLength = BelsatroSettings.getInteger(R.integer.belsatro_password_min_length);
        // Each flag starts true when its rule is not required, so the matching regex check below
        // is skipped.
        boolean numberOk = !BelsatroSettings.getBoolean(R.bool.belsatro_password_number_required);
        boolean lowerCaseOk = !BelsatroSettings.getBoolean(R.bool.belsatro_password_lower_case_required);
        boolean upperCaseOk = !BelsatroSettings.getBoolean(R.bool.belsatro_password_upper_case_required);
        boolean specialCharacterOk = !BelsatroSettings.getBoolean(R.bool.belsatro_password_special_character_required);

        boolean error = false;

        // Length must lie between the configured minimum and 100 characters inclusive. The rule
        // checks still run afterwards, so each failure is logged.
        if(password == null || password.length() < minPasswordLength || password.length() > 100) {
            error = true;
            QLog.w(LOG_TAG, "Password error (1): length error");
        }

        if (!numberOk) {
            String regExp = ".*\\d.*";
            numberOk = BelsatroUtil.text().isRegexHit(regExp, password);
            if(!numberOk) QLog.w(LOG_TAG, "Password error (2): number is required");
        }

        if (!lowerCaseOk) {
            String regExp = ".*[a-z].*";
            lowerCaseOk = BelsatroUtil.text().isRegexHit(regExp, password);
            if(!lowerCaseOk) QLog.w(LOG_TAG, "Password error (3): lower case character required");
        }

        if (!upperCaseOk) {
            String regExp = ".*[A-Z].*";
            upperCaseOk = BelsatroUtil.text().isRegexHit(regExp, password);
            if(!upperCaseOk) QLog.w(LOG_TAG, "Password error (4): upper case character required");
        }

        if (!specialCharacterOk) {
            // Any character outside ASCII letters and digits counts as special, including spaces
            // and non-ASCII letters.
            String regExp = ".*[^a-zA-Z0-9].*";
            specialCharacterOk = BelsatroUtil.text().isRegexHit(regExp, password);
            if(!specialCharacterOk) QLog.w(LOG_TAG, "Password error (5): special character required");
        }

        // All failures give the same message. For example, with a minimum of 8 and digits
        // required, abcdefgh passes the length check but fails the digit check and gets this
        // message.
        if (error || !numberOk || !lowerCaseOk || !upperCaseOk || !specialCharacterOk) {
            return BelsatroSettings.getString(R.string.belsatro_password_not_valid);
        }

        QLog.i(LOG_TAG, "password OK");
        return null;
    }
}

/*
 * Turns one sign-in method into a styled card button and a Firebase login runner that reports back
 * through BelsatroStudioAuth. getView builds the card from values set through the chainable
 * setters. A click starts the loading phase, launches a FirebaseUI intent through signInLauncher
 * and marks isAuthUsed, so the later onAuthResult is handled only by the provider that launched
 * it. Anonymous login goes straight to FirebaseAuth. Every error path first restores the content
 * phase, and attachActivity must run before a click because startLoadingPhase reads weakActivity
 * without a null check.
 */
package com.belsatro.studio.profile.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAuthMethods;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.android.R;
import com.belsatro.studio.profile.BelsatroStudioAuth;
import com.google.firebase.auth.FirebaseAuth;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Clickable provider button that runs one Firebase sign-in and reports the outcome through
 * BelsatroStudioAuth. It also performs anonymous login.
 */
public class StudioFirebaseAuthProvider extends BelsatroStudioAuth implements View.OnClickListener {

    /**
     * Short IDs matched by the switch in isEnabled; getBelsatroAuthID produces them from Firebase
     * provider IDs. ANONYMOUS has no case there, so it is never enabled.
     */
    public static class BelsatroAuthID {
        static final String ANONYMOUS = "anonymous";
        static final String APPLE = "apple";
        static final String FACEBOOK = "facebook";
        static final String GOOGLE = "google";
        static final String EMAIL = "email";
        static final String SMS = "sms";

        private BelsatroAuthID() {}
    }

    private static final String TAG = "C-FirebaseAuth";

    /**
     * Null keeps the elevation from the inflated layout.
     */
    @Nullable
    private Integer cardElevation;
    /**
     * Null means getView derives a contrast colour from backgroundColor and stores it here, so
     * later backgroundColor changes no longer affect the text colour.
     */
    @Nullable
    private Integer textColor = null;
    /**
     * Null leaves the icon untinted, and then imagePadding is not applied either.
     */
    @Nullable
    private Integer iconTint = null;
    @Nullable
    private String text;
    private int backgroundColor = Color.WHITE;
    private int iconRes = R.drawable.belsatro_ic_star_hollow;
    private int imagePadding = 0;
    /**
     * True only between onClick launching the FirebaseUI intent and the first onAuthResult that
     * follows.
     */
    private boolean isAuthUsed = false;
    /**
     * Set by doFirebaseAnonymousLogin and never cleared here; while it is true, onSuccess leaves
     * the loading phase in place.
     */
    private boolean isAnonymousLogin = false;
    @NonNull
    protected final String providerID;
    @Nullable
    protected final AuthUI.IdpConfig config;
    /**
     * Held weakly, so it does not keep the activity from being collected; null until
     * attachActivity runs.
     */
    protected WeakReference<BelsatroBaseActivity> weakActivity;
    private final String belsatroAuthID;

    public StudioFirebaseAuthProvider(String providerID) {
        this.config = null;
        this.providerID = providerID;
        // An unrecognised provider ID maps to "unknown-belsatro-auth-id", and isEnabled then
        // always returns false.
        this.belsatroAuthID = getBelsatroAuthID(providerID);
    }

    public StudioFirebaseAuthProvider(AuthUI.IdpConfig config) {
        this.config = config;
        this.providerID = config.getProviderId();
        this.belsatroAuthID = getBelsatroAuthID(providerID);
    }

    @Override
    public void attachActivity(BelsatroBaseActivity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }

    @Override
    public void doFirebaseAnonymousLogin() {
        // Without an attached activity the login is skipped entirely, before any flag or loading
        // phase is set.
        if (weakActivity == null) return;
        isAnonymousLogin = true;
        startLoadingPhase();
        // A cancelled task is reported as an error with a null exception.
        FirebaseAuth.getInstance()
                .signInAnonymously()
                .addOnSuccessListener(this::internalOnSuccess)
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(() -> internalOnError(null));
    }

    @Override
    public String getId() {
        // Both branches yield providerID, since the config constructor copied it from
        // config.getProviderId().
        if (config == null) return providerID;
        return config.getProviderId();
    }

    @Override
    public View getView(ViewGroup container) {
        // attachToRoot is false, so the caller must add the returned card to the container.
        CardView cv = (CardView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.studio_provider_button_layout, container, false);
        TextView providerText = cv.findViewById(R.id.studio_provider_button_text);
        // The click listener goes on the text view, not on the card.
        providerText.setOnClickListener(this);
        providerText.setText(text);
        if (textColor == null) this.textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        providerText.setTextColor(textColor);
        cv.setCardBackgroundColor(backgroundColor);
        if (cardElevation != null) cv.setCardElevation(cardElevation);
        ImageView mIcon = cv.findViewById(R.id.studio_provider_button_image);
        mIcon.setImageResource(iconRes);
        if (iconTint != null)
            BelsatroUtil.image(mIcon).changeIconTint(iconTint).setPadding(imagePadding);
        return cv;
    }

    @Override
    public void internalOnError(int errorCode, List<ErrorData> errorData) {
        // Restores the content phase before the inherited error handling runs.
        startContentPhase();
        super.internalOnError(errorCode, errorData);

    }

    @Override
    public boolean isEnabled(BelsatroAppData appData) {
        boolean enabled;
        // Missing app data or a missing profile disables every provider.
        if (appData == null) return false;
        StudioAppProfile studioAppProfile = appData.getStudioAppProfile();
        if (studioAppProfile == null) return false;
        BelsatroAuthMethods availableAuths = studioAppProfile.getAuthMethods();
        // Example: provider ID "google.com" maps to "google", so the result is
        // availableAuths.isGoogle(); an unknown ID falls to the default case and returns false.
        switch (belsatroAuthID) {
            case BelsatroAuthID.FACEBOOK:
                enabled = availableAuths.isFacebook();
                break;
            case BelsatroAuthID.GOOGLE:
                enabled = availableAuths.isGoogle();
                break;
            case BelsatroAuthID.EMAIL:
                enabled = availableAuths.isEmail();
                break;
            case BelsatroAuthID.SMS:
                enabled = availableAuths.isSms();
                break;
            case BelsatroAuthID.APPLE:
                enabled = availableAuths.isApple();
                break;
            default:
                enabled = false;
        }
        if (enabled) QLog.w(TAG, "%s: enabled", belsatroAuthID);
        return enabled;
    }

    @Override
    public void onAuthResult(FirebaseAuthUIAuthenticationResult result) {
        // Any result reaching an instance that did not launch the intent is dropped here.
        if (!isAuthUsed) {
            QLog.w(TAG, "Auth[%s] not used for this response", belsatroAuthID);
            return;
        }
        Integer resultCode = result.getResultCode();
        QLog.i(TAG, "Auth[%s] used for this response: %s", belsatroAuthID, resultCode);
        // Cleared before handling, so a repeated delivery of the same result is ignored.
        isAuthUsed = false;
        IdpResponse response = result.getIdpResponse();
        // On RESULT_OK FirebaseUI has already signed the user in, so the current FirebaseAuth user
        // is handed on. Otherwise the IdpResponse error, or null when there is no response, goes
        // to the error path.
        if (resultCode.intValue() == Activity.RESULT_OK) {
            handleFirebaseUser(FirebaseAuth.getInstance().getCurrentUser());
        } else if (response != null) {
            internalOnError(response.getError());
        } else {
            internalOnError(null);
        }
    }

    @Override
    public void onClick(View v) {
        startLoadingPhase();
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(Collections.singletonList(config))
                .setLogo(R.drawable.belsatro_logo)
                .setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
                .build();
        // launch returns before the result arrives, so setting isAuthUsed afterwards still
        // precedes onAuthResult.
        signInLauncher.launch(intent);
        isAuthUsed = true;
    }

    @Override
    public void onSuccess(BelsatroStudioAuth source, boolean isCreateAccount) {
        // Anonymous logins keep the loading phase; other logins return to content before the
        // inherited success handling.
        if (!isAnonymousLogin) startContentPhase();
        super.onSuccess(source, isCreateAccount);
    }

    @NonNull
    public StudioFirebaseAuthProvider setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setCardElevation(int cardElevation) {
        this.cardElevation = cardElevation;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setImage(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setImagePadding(int padding) {
        this.imagePadding = padding;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setImageTint(@ColorInt int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setText(@Nullable String text) {
        this.text = text;
        return this;
    }

    @NonNull
    public StudioFirebaseAuthProvider setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * No-op unless the attached activity is a BelsatroScreenActivity; a collected activity gives
     * null, which instanceof skips.
     */
    public void startContentPhase() {
        BelsatroBaseActivity baseActivity = weakActivity.get();
        if (baseActivity instanceof BelsatroScreenActivity)
            ((BelsatroScreenActivity) baseActivity).startContentPhase();
    }

    public void startLoadingPhase() {
        BelsatroBaseActivity baseActivity = weakActivity.get();
        if (baseActivity instanceof BelsatroScreenActivity)
            ((BelsatroScreenActivity) baseActivity).startLoadingPhase();
    }

    private static String getBelsatroAuthID(String providerID) {
        // Maps Firebase provider IDs to BelsatroAuthID values; "apple" is the ID
        // StudioAppleAuthProvider passes, and "password" and "phone" map to email and SMS.
        switch (providerID) {
            case "anonymous":
                return BelsatroAuthID.ANONYMOUS;
            case "facebook.com":
                return BelsatroAuthID.FACEBOOK;
            case "google.com":
                return BelsatroAuthID.GOOGLE;
            case "password":
                return BelsatroAuthID.EMAIL;
            case "phone":
                return BelsatroAuthID.SMS;
            case "apple":
                return BelsatroAuthID.APPLE;
            default:
                return "unknown-belsatro-auth-id";
        }
    }

    @Override
    public void internalOnError(final Exception e) {
        // Same phase reset as the coded error overload, applied to exception-based failures,
        // including the null from a cancelled anonymous login.
        startContentPhase();
        super.internalOnError(e);
    }
}

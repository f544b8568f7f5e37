/*
 * Runs an email-and-password sign-up screen alongside any third-party sign-in providers the host
 * application supplies, and sends the user on to the profile once authentication succeeds.
 * onLayoutCreated binds views, refills fields from the arguments, starts analytics timers and may
 * start an anonymous Firebase login. updateContent loads app data, which updateData turns into
 * styling, texts, provider buttons and consent checkboxes. The primary button validates input and
 * registers through emailAuth, while provider results arrive through signInLauncher. Every path
 * ends in onLoginSuccess (analytics, consents, close or open profile) or onLoginError (errors
 * mapped onto fields); instanceof checks on subclasses switch parts of this off.
 */
package com.belsatro.studio.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.consent.BelsatroConsentCheckboxView;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAuthMethods;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.click.OnTogglePasswordVisibilityClick;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;
import com.belsatro.studio.profile.auth.StudioFirebaseAuthProvider;

import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnBackListener so that back presses reach onBackPressed, which only acts while this
 * fragment is visible.
 */
public class StudioSignUpFragment extends BelsatroContentFragment implements OnBackListener {
    /**
     * These argument keys travel between this screen, StudioSignInFragment and
     * StudioResetPasswordFragment, because each transition copies the current arguments into a new
     * Bundle before adding entries.
     */
    protected final String FILLED_EMAIL = "intent_filled_email";
    protected final String FILLED_PASSWORD = "intent_filled_password";
    protected final String IS_FROM_BACK_STACK = "intent_is_from_back_stack";
    protected CardView emailInputLayout;
    protected CardView passwordInputLayout;
    protected CardView okButtonLayout;
    protected CardView secondaryButtonLayout;
    protected View backgroundView;
    protected TextView titleTextView;
    protected TextView bottomTextView;
    protected EditText emailEditText;
    protected EditText passwordEditText;
    protected TextView errorText;
    protected TextView descriptionText;
    protected TextView okText;
    protected ImageButton passwordVisibilityToggleButton;
    protected View secondaryButtonDivider;
    protected Button secondaryButton;
    protected TextView forgotPasswordText;
    protected ProgressBar okButtonLoadingSpinner;
    /**
     * Starts as a local instance and is replaced in updateAuthProviders by the application's
     * instance when one exists. It is set to null in onDestroy; after that isAllInputsValid
     * returns false and performEmailAuth reports error code -1.
     */
    protected StudioEmailAuth emailAuth = new StudioEmailAuth();
    /**
     * The launcher is registered during field initialisation because registerForActivityResult
     * must be called before the fragment is started. Every provider in appProviders receives the
     * result, so it reaches nothing until updateAuthProviders has filled that collection.
     */
    protected final ActivityResultLauncher signInLauncher = registerForActivityResult(new FirebaseAuthUIActivityResultContract(), result -> {
        d("Firebase onActivityResult: %s", result.getResultCode());
        if (this.appProviders != null) {
            for (BelsatroStudioAuth auth : this.appProviders) {
                auth.onAuthResult(result);
            }
        }
    });
    protected StudioAppProfile studioAppProfile;
    protected TextView passwordHintText;
    protected BelsatroArticleView articleView;
    protected ImageButton poweredByBelsatroLogo;
    /**
     * Set on the first call to openProfile so that onLoginSuccess and updateContent cannot both
     * finish the activity and open the profile twice.
     */
    private boolean isProfileOpened = false;
    /**
     * Filled asynchronously from the application in updateAuthProviders and read by the
     * signInLauncher callback; it is null until app data has been delivered at least once.
     */
    private Collection<BelsatroStudioAuth> appProviders;
    protected View emailLayout;
    protected View providersDivider;
    protected LinearLayout providersLayout;
    protected LinearLayout consentLayout;
    /**
     * Both builders are created in analyticOpen with their start time set at that moment. They
     * stay null when the screen opens for an already signed-in user, so the success and cancel
     * logging that depends on them is skipped.
     */
    protected CABuilder analyticRegister;
    protected CABuilder analyticLogin;

    /**
     * Logs a register "fail" event; onLoginError always passes null as the reason.
     */
    private void analyticRegisterFail(String reason) {
        BelsatroAnalytic.event("register")
                .setAction("fail")
                .addData("reason", reason)
                .log();
    }

    /**
     * Anonymous login needs the setting to be on and the loaded profile to have auth methods with
     * none of email, Apple, Facebook, Google or SMS enabled. Missing data, profile or authMethods
     * leaves the user on the form.
     */
    private void checkFirebaseAnonymousLogin() {
        if (!BelsatroSettings.getBoolean(R.bool.firebase_anonymous_login)) {
            return;
        }
        BelsatroSDK.getBelsatroAppData().onData(data -> {
            if (data != null) {
                StudioAppProfile studioAppProfile = data.getStudioAppProfile();
                if (studioAppProfile != null && studioAppProfile.getAuthMethods() != null) {
                    BelsatroAuthMethods authMethods = studioAppProfile.getAuthMethods();
                    if (!authMethods.isEmail() && !authMethods.isApple() && !authMethods.isFacebook() && !authMethods.isGoogle() && !authMethods.isSms()) {
                        performAnonymousAuth();
                    }
                }
            }
        }).load();
    }

    /**
     * popBackStack only enqueues a pop, so the entry count does not fall while the loop runs. With
     * three entries, three pops are queued. Nothing is popped unless this fragment is on top.
     */
    private void clearBackStack() {
        FragmentActivity activity = getActivity();
        if (activity != null && isFragmentOnTop) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
                fragmentManager.popBackStack();
        }
    }

    /**
     * Requires both an activity and an inflated layout, because the layout's window token is what
     * the keyboard is hidden from. The soft-input mode is also set to keep the keyboard hidden.
     */
    private void clearFocus() {
        if (getActivity() != null && layout != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        }
    }

    /**
     * Old checkboxes are removed first so repeated app-data updates do not stack duplicates.
     * Consent is offered only on sign-up: the sign-in subclass, or a missing consent, hides the
     * whole section.
     */
    private void internalUpdateConsent(BelsatroConsentData registerConsent) {
        consentLayout.removeAllViews();
        if (registerConsent == null || this instanceof StudioSignInFragment) {
            consentLayout.setVisibility(View.GONE);
        } else {
            consentLayout.setVisibility(View.VISIBLE);
            for (BelsatroSubConsentData cci : registerConsent.getSubConsents()) {
                View consentLayoutItem = makeConsentCheckboxView(cci);
                if (consentLayoutItem != null) {
                    consentLayout.addView(consentLayoutItem);
                }
            }
        }
    }

    /**
     * Returns null for a missing consent or one without a title; internalUpdateConsent skips those
     * rather than adding an empty row.
     */
    private View makeConsentCheckboxView(BelsatroConsentInterface cci) {
        if (cci == null || CTextUtils.isEmpty(cci.getTitle())) {
            return null;
        }
        Context context = consentLayout.getContext();
        BelsatroConsentCheckboxView consentCheckboxView = new BelsatroConsentCheckboxView(context);
        consentCheckboxView.setUiLocation("signup");
        consentCheckboxView.setConsent(cci);
        return consentCheckboxView;
    }

    /**
     * The guard flag is set before anything else so that a second call returns at once. The
     * hosting activity is finished with a slide-out animation, and the profile is then opened
     * through an internal URL.
     */
    private void openProfile() {
        if (isProfileOpened) {
            return;
        }
        isProfileOpened = true;
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_in_place);
        }
        OnBelsatroContentClick.internalUrl("belsatro://studio/profile").openContent();
    }

    /**
     * Reads the ticked state from each BelsatroConsentCheckboxView child of consentLayout and
     * ignores any other child view. When no checkbox exists, nothing is written. All saves run in
     * one asynchronous Realm transaction, and updateUserConsents runs only after that transaction.
     */
    private void saveConsents() {
        Map<BelsatroConsentInterface, Boolean> consentSavedMap = new HashMap<>();
        for (int i = 0; i < consentLayout.getChildCount(); i++) {
            View child = consentLayout.getChildAt(i);
            if (child instanceof BelsatroConsentCheckboxView) {
                BelsatroConsentCheckboxView checkboxView = (BelsatroConsentCheckboxView) child;
                consentSavedMap.put(checkboxView.getConsentData(), checkboxView.isChecked());
            }
        }
        if (consentSavedMap.isEmpty()) {
            return;
        }
        // The third argument passed to saveConsentInTransaction is false for every consent, and
        // all saves share the same realm instance.
        BelsatroRealmHelper.transaction(realm -> {
            for (BelsatroConsentInterface consent : consentSavedMap.keySet()) {
                Boolean isConsent = consentSavedMap.get(consent);
                if (consent != null && isConsent != null) {
                    BelsatroSettings.consent().saveConsentInTransaction(consent, isConsent, false, realm);
                    d("saveConsent() Consent[%s] isConsent[%s]", consent.getTitle(), isConsent);
                }
            }
        }).onAfterTransaction(updateSuccess -> {
            BelsatroSettings.consent().updateUserConsents();
        }).runTransactionAsync();
    }

    /**
     * This method is static and takes the fragment as a parameter, so subclasses are styled with
     * the same code. Each view is null-checked on its own, so only the views that are bound get
     * styled. The OK label uses the contrast colour of the accent colour so that it stays readable
     * on the accent-coloured card. The accent comes from getPrimaryColor, which is given
     * Color.GRAY. The text font comes from the style's font key, which is given the app's normal
     * font key.
     */
    public static void stylize(BelsatroStyle style, StudioSignUpFragment fragment) {
        if (style == null) {
            return;
        }
        StyleUtilEngine utilStyle = BelsatroUtil.style(style);
        int backgroundColor = utilStyle.getBackgroundColor();
        int accentColor = utilStyle.getPrimaryColor(Color.GRAY);
        int textColor = utilStyle.getTextColor();
        String textFont = utilStyle.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
        if (fragment.backgroundView != null) {
            fragment.backgroundView.setBackgroundColor(backgroundColor);
            BelsatroFontUtil.getInstance().setGroupFont(fragment.backgroundView, textFont);
            BelsatroUtil.text().setViewGroupTextColor(fragment.backgroundView, textColor, false, null);
        }
        if (fragment.okText != null) {
            fragment.okText.setTextColor(BelsatroUtil.color().getContrastColor(accentColor));
            fragment.okButtonLayout.setCardBackgroundColor(accentColor);
        }
        if (fragment.okButtonLoadingSpinner != null) {
            BelsatroUtil.color().setupSpinnerColor(fragment.okButtonLoadingSpinner, backgroundColor);
        }
        if (fragment.secondaryButton != null) {
            BelsatroUtil.view(fragment.secondaryButton).setupRippleBackground(0, accentColor, accentColor);
        }
    }

    /**
     * Returns early when there is no app data or no studio profile. Provider buttons and the
     * forgot-password link are updated before the phase is looked up, so they change even when
     * getAppProfilePhase returns null. The title is applied only while this fragment is shown;
     * onHiddenChanged calls updateContent again when it becomes visible.
     */
    private void updateData(BelsatroAppData appData) {
        if (appData == null) {
            return;
        }
        studioAppProfile = appData.getStudioAppProfile();
        if (studioAppProfile == null) {
            return;
        }
        StudioProfilePhase appProfilePhase;
        updateAuthProviders();
        if (this instanceof StudioSignInFragment) {
            // Only the sign-in subclass can show the forgot-password link, and only when the
            // profile enables it.
            forgotPasswordText.setVisibility(studioAppProfile.isForgotYourPasswordEnabled() ? View.VISIBLE : View.GONE);
        } else {
            forgotPasswordText.setVisibility(View.GONE);
        }
        appProfilePhase = getAppProfilePhase(studioAppProfile);
        if (appProfilePhase == null) {
            return;
        }
        stylize(appProfilePhase.getStyle(), this);
        if (!isHidden()) {
            setTitle(appProfilePhase.getTitle());
        }
        final String description = appProfilePhase.getDescription();
        // The description is hidden when empty, whereas bottomTextView is filled without any
        // visibility change.
        BelsatroUtil.text(descriptionText)
                .html(description)
                .makeLinksClickable()
                .setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        BelsatroUtil.text(bottomTextView).html(appProfilePhase.getBottomText()).makeLinksClickable();
        BelsatroUtil.text(titleTextView).makeLinksClickable();
        // When the phase enables it, the logo is shown and opens the phase's link in an external
        // browser; otherwise the logo is hidden.
        if (appProfilePhase.isPoweredByBelsatro()) {
            OnBelsatroContentClick onBelsatroContentClick = new OnBelsatroContentClick().setTarget("web")
                    .setWebUrl(appProfilePhase.getPoweredByBelsatroLink())
                    .setOpenInBrowser(true);
            poweredByBelsatroLogo.setOnClickListener(onBelsatroContentClick);
            poweredByBelsatroLogo.setVisibility(View.VISIBLE);
        } else {
            poweredByBelsatroLogo.setVisibility(View.GONE);
        }
        articleView.update(appProfilePhase.getArticle());
        updateConsent(appData.getConsent());
    }

    /**
     * When the user is already signed in with a real (non-anonymous) account, an error event is
     * logged and the timers are not created. Otherwise separate register and login builders are
     * timed from now, and an open/close event is tied to this fragment's lifecycle.
     */
    public void analyticOpen() {
        if (BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous()) {
            BelsatroAnalytic.event("register")
                    .setAction("error")
                    .addData("reason", "Sign up form was opened even though user is already signed in!")
                    .log();
            return;
        }
        analyticRegister = BelsatroAnalytic.event("register").setStartTimeNow();
        analyticLogin = BelsatroAnalytic.event("login").setStartTimeNow();
        BelsatroAnalytic.event("register").setAction("open", "close")
                .startObservingLifecycle(this);
    }

    public Boolean isSwipeToClose() {
        return false;
    }

    /**
     * updateData reads the style, title, texts, logo link and article through this method, so
     * overriding it changes which phase configures the screen. studioAppProfile must not be null
     * here.
     */
    public StudioProfilePhase getAppProfilePhase(StudioAppProfile studioAppProfile) {
        return studioAppProfile.getRegister();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets a hidden fragment pass the back press on to whatever is shown on
        // top of it.
        if (isHidden()) {
            return false;
        }
        return popBackStack();
    }

    /**
     * emailAuth and the provider auths can be shared objects owned by the application, so their
     * success and error callbacks are reset to null. Without this they could keep calling into
     * this destroyed fragment. All of this is skipped when the fragment is no longer attached to
     * an activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            if (emailAuth != null) {
                emailAuth.onSuccess(null);
                emailAuth.onError(null);
                emailAuth = null;
            }
            Application application = getActivity().getApplication();
            if (application instanceof BelsatroStudioApplication) {
                Collection<BelsatroStudioAuth> studioAuths = ((BelsatroStudioApplication) application).getStudioProviderAuths();
                if (studioAuths != null) {
                    for (BelsatroStudioAuth auth : studioAuths) {
                        auth.onSuccess(null);
                        auth.onError(null);
                    }
                }
            }
        }
    }

    /**
     * Logs a register "cancel" event while the user is not fully signed in. It lists which fields
     * held text: for example, a typed email with an empty password gives fields "[email]". This
     * runs before super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        if (!BelsatroSettings.user().isLoggedIn() || BelsatroSettings.user().isAnonymous()) {
            if (analyticRegister != null) {
                ArrayList<String> fields = new ArrayList<>();
                if (!TextUtils.isEmpty(emailEditText.getText())) {
                    fields.add("email");
                }
                if (!TextUtils.isEmpty(passwordEditText.getText())) {
                    fields.add("password");
                }
                analyticRegister.setAction("cancel");
                analyticRegister.addData("fields", "[" + TextUtils.join(",", fields) + "]");
                analyticRegister.log();
            }
        }
        super.onDestroyView();
    }

    /**
     * The typed email is passed on so that the reset screen can prefill it. IS_FROM_BACK_STACK
     * tells the new screen that it sits above another one.
     */
    public void onForgotPasswordClick(View v) {
        Fragment targetFragment = new StudioResetPasswordFragment();
        // A way of moving data between fragments
        Bundle bundle = new Bundle(getArguments());
        bundle.putBoolean(IS_FROM_BACK_STACK, true);
        bundle.putString(FILLED_EMAIL, emailEditText.getText().toString());
        targetFragment.setArguments(bundle);
        addOnTop(targetFragment, true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            clearFocus();
        }
        if (!hidden) {
            updateContent();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        backgroundView = findViewById(R.id.studio_profile_background_view);
        secondaryButtonDivider = findViewById(R.id.studio_profile_secondary_button_divider);
        emailLayout = findViewById(R.id.studio_sign_up_email_layout);
        forgotPasswordText = findViewById(R.id.studio_sign_up_forgot_password);
        providersDivider = findViewById(R.id.studio_sign_up_providers_divider);
        providersLayout = findViewById(R.id.studio_provider_layout);
        errorText = findViewById(R.id.studio_sign_up_error_text);
        titleTextView = findViewById(R.id.studio_profile_title_text_view);
        descriptionText = findViewById(R.id.studio_profile_description_text);
        emailInputLayout = findViewById(R.id.studio_profile_input_email_layout);
        passwordInputLayout = findViewById(R.id.studio_profile_input_password_layout);
        emailEditText = findViewById(R.id.studio_profile_input_email_edit_text);
        passwordEditText = findViewById(R.id.studio_profile_input_password_edit_text);
        passwordHintText = findViewById(R.id.studio_sign_up_password_hint_text);
        {
            // The password hint is hidden when the configured text is empty, and the text
            // auto-sizes to fit.
            final String passwordHint = BelsatroSettings.getString(R.string.belsatro_password_help_text);
            passwordHintText.setVisibility(CTextUtils.isEmpty(passwordHint) ? View.GONE : View.VISIBLE);
            passwordHintText.setText(passwordHint);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(passwordHintText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
        emailEditText.setHint(BelsatroSettings.getString(R.string.belsatro_email));
        emailEditText.setOnFocusChangeListener((v, hasFocus) -> {
            d("%s: email onFocusChange[%s] isHidden[%s]", StudioSignUpFragment.this.getClass().getSimpleName(), hasFocus, isHidden());
        });
        passwordEditText.setHint(BelsatroSettings.getString(R.string.belsatro_password));
        passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
            d("%s: password onFocusChange[%s] isHidden[%s]", StudioSignUpFragment.this.getClass().getSimpleName(), hasFocus, isHidden());
        });
        passwordVisibilityToggleButton = findViewById(R.id.studio_profile_input_password_visibility_toggle_button);
        okButtonLayout = findViewById(R.id.studio_profile_ok_button_card);
        okText = findViewById(R.id.studio_sign_up_ok_text);
        okButtonLoadingSpinner = findViewById(R.id.studio_profile_ok_button_loading_spinner);
        bottomTextView = findViewById(R.id.studio_profile_bottom_text_view);
        secondaryButtonLayout = findViewById(R.id.studio_profile_secondary_button_layout);
        secondaryButton = findViewById(R.id.studio_profile_secondary_button);
        articleView = findViewById(R.id.studio_profile_article_view);
        poweredByBelsatroLogo = findViewById(R.id.studio_profile_powered_by_belsatro_view);
        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);

        passwordVisibilityToggleButton.setOnClickListener(new OnTogglePasswordVisibilityClick(passwordVisibilityToggleButton, passwordEditText));
        forgotPasswordText.setText(BelsatroSettings.getString(R.string.belsatro_forgot_password));
        forgotPasswordText.setOnClickListener(v -> onForgotPasswordClick(v));
        okText.setText(BelsatroSettings.getString(R.string.belsatro_sign_up));
        okText.setOnClickListener(this::onPrimaryButtonClick);
        secondaryButton.setOnClickListener(this::onSecondaryButtonClick);
        consentLayout = findViewById(R.id.studio_sign_up_consent_layout);
        AppCompatTextView orText = findViewById(R.id.belsatro_or);
        orText.setText(BelsatroSettings.getString(R.string.belsatro_or));
        BelsatroUtil.text(secondaryButton).html(BelsatroSettings.getString(R.string.belsatro_sign_in));
        // Arguments fill the fields only on a fresh creation. After a state restore the EditTexts
        // keep the text they restored themselves.
        Bundle bundle = getArguments();
        if (bundle != null && savedInstanceState == null) {
            emailEditText.setText(bundle.getString(FILLED_EMAIL));
            passwordEditText.setText(bundle.getString(FILLED_PASSWORD));
        }
        // analyticOpen comes first, so its timers already exist if checkFirebaseAnonymousLogin
        // leads straight to onLoginSuccess.
        analyticOpen();
        checkFirebaseAnonymousLogin();
    }

    public void onLoginError(int errorCode, List<ErrorData> errors) {
        // The loading state is cleared first so that the inputs and buttons are usable again
        // whatever error follows.
        setIsLoadingRequest(false);
        // STATUS_CODE_EMAIL_USED takes priority over any error list and is shown as "email already
        // in use" on the email field.
        if (BelsatroStudioAuth.STATUS_CODE_EMAIL_USED == errorCode) {
            setError(emailEditText, BelsatroSettings.getString(R.string.belsatro_email_already_in_use));
        } else if (errors != null) {
            // Each ErrorData is routed by code: email codes go to the email field, the password
            // code to the password field, and any other code to the general error text. When
            // several general errors arrive, the last one stays visible.
            for (ErrorData error : errors) {
                w("[%d]error: Title: %s, Message: %s", error.getCode(), error.getTitle(), error.getMessage());
                switch (error.getCode()) {
                    case StudioEmailAuth.ERROR_CODE_INVALID_EMAIL:
                    case StudioEmailAuth.ERROR_CODE_EMAIL_ALREADY_IN_USE:
                        setError(emailEditText, error.getMessage());
                        break;
                    case StudioEmailAuth.ERROR_CODE_INVALID_PASSWORD:
                        setError(passwordEditText, error.getMessage());
                        break;
                    default:
                        setError(error.getMessage());
                        break;
                }
            }
        } else {
            // A null error list with any other code clears every shown error. This is what happens
            // for the -1 that performEmailAuth reports when emailAuth is null.
            setError(null);
            setError(passwordEditText, null);
            setError(emailEditText, null);
        }
        analyticRegisterFail(null);
    }

    /**
     * isRegister selects which timed builder logs "success". After that, the back stack is cleared
     * and the ticked consents are saved before the screen leaves. If the argument
     * "intent_sign_up_close_after_success" is true, the activity is closed; otherwise the profile
     * is opened.
     */
    public void onLoginSuccess(BelsatroStudioAuth studioAuth, boolean isRegister) {
        if (isRegister) {
            if (analyticRegister != null) {
                analyticRegister.setAction("success").log();
            }
        } else {
            if (analyticLogin != null) {
                analyticLogin.setAction("success").log();
            }
        }
        clearBackStack();
        saveConsents();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("intent_sign_up_close_after_success", false)) {
            finish();
        } else {
            openProfile();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearFocus();
    }

    @Override
    public int getLayout() {
        return R.layout.studio_sign_up_fragment;
    }

    /**
     * Does nothing until app data has set studioAppProfile. Validation errors appear on the
     * fields, and loading starts only when every input passes.
     */
    public void onPrimaryButtonClick(View v) {
        if (studioAppProfile != null && isAllInputsValid()) {
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            setIsLoadingRequest(true);
            performEmailAuth(email, password);
        }
    }

    /**
     * When this screen was itself pushed from another, pressing back returns to that screen
     * instead of stacking a new copy. For example, sign-up, then sign-in, then tapping the
     * secondary button again goes back to the earlier screen. Otherwise both typed values are
     * carried into the new fragment.
     */
    public void onSecondaryButtonClick(View v) {
        Fragment targetFragment = new StudioSignInFragment();
        // A way of moving data between fragments
        Bundle bundle = new Bundle(getArguments());
        if (bundle.getBoolean(IS_FROM_BACK_STACK)) {
            // The fragment is opened from back stack
            pressBack();
            return;
        }
        bundle.putBoolean(IS_FROM_BACK_STACK, true);
        bundle.putString(FILLED_EMAIL, emailEditText.getText().toString());
        bundle.putString(FILLED_PASSWORD, passwordEditText.getText().toString());
        targetFragment.setArguments(bundle);
        addOnTop(targetFragment, true, true);
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 49:
                d("App update");
                updateContent();
                return true;
            default:
                return super.handleMessage(message);
        }
    }

    /**
     * A new Firebase provider is created on each call, attached to the hosting activity (which
     * must be a BelsatroBaseActivity), and wired to the same success and error handlers as the
     * form.
     */
    public void performAnonymousAuth() {
        BelsatroBaseActivity baseActivity = ((BelsatroBaseActivity) getActivity());
        StudioFirebaseAuthProvider firebaseAuth = new StudioFirebaseAuthProvider("anonymous");
        firebaseAuth.attachActivity(baseActivity);
        firebaseAuth.onSuccess(this::onLoginSuccess);
        firebaseAuth.onError(this::onLoginError);
        firebaseAuth.doFirebaseAnonymousLogin();
    }

    /**
     * register takes the password first, while login takes the email first. If the follow-up login
     * also fails, the original register error code and list are reported, so the email field shows
     * "email already in use".
     */
    public void performEmailAuth(String email, String password) {
        if (emailAuth == null) {
            onLoginError(-1, null);
            return;
        }
        emailAuth.register(password, email)
                .onSuccess(this::onLoginSuccess)
                .onError((errorCode, errors) -> {
                    w("error[%d]", errorCode);
                    // The user already exists: try to log in with the same credentials
                    if (BelsatroStudioAuth.STATUS_CODE_EMAIL_USED == errorCode) {
                        emailAuth.login(email, password)
                                .onSuccess(this::onLoginSuccess)
                                .onError((i, list1) -> onLoginError(errorCode, errors));
                    } else {
                        onLoginError(errorCode, errors);
                    }
                });
    }

    /**
     * An empty or null message hides the general error text rather than leaving a blank line
     * visible.
     */
    public void setError(String error) {
        errorText.setText(error);
        errorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true only when an error was actually set, which lets isAllInputsValid use the result
     * as "this field has an error". An empty message clears the field's error.
     */
    public boolean setError(EditText editText, String errorString) {
        if (!TextUtils.isEmpty(errorString)) {
            editText.setError(errorString);
            return true;
        }
        editText.setError(null);
        return false;
    }

    /**
     * Before the label is blanked to make room for the spinner, it is stored in a view tag. On
     * stop it is restored from that tag, but only if a label was cached earlier. Inputs and both
     * buttons are disabled for the duration.
     */
    public void setIsLoadingRequest(boolean isLoading) {
        emailEditText.setEnabled(!isLoading);
        passwordEditText.setEnabled(!isLoading);
        okText.setEnabled(!isLoading);
        secondaryButton.setEnabled(!isLoading);
        if (isLoading) {
            CharSequence okTextString = okText.getText();
            if (!TextUtils.isEmpty(okTextString)) {
                okText.setTag(R.id.studio_profile_cached_text, okTextString.toString());
            }
            okText.setText("");
        } else {
            Object okTextObject = okText.getTag(R.id.studio_profile_cached_text);
            if (okTextObject != null) {
                okText.setText(okTextObject.toString());
            }
        }
        okButtonLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        BelsatroUtil.text(titleTextView).html(title);
        titleTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sign-in and re-auth screens skip the strength check but still reject an empty password. On
     * sign-up, an empty password that passes checkForErrorPassword is still flagged as not valid.
     * The email is always checked, so both fields can show errors at once, and an email error
     * returns false straight away.
     */
    public boolean isAllInputsValid() {
        if (emailAuth == null) {
            return false;
        }
        String password = passwordEditText.getText().toString();
        String email = emailEditText.getText().toString();
        boolean passwordContainsError = false;
        if (!(this instanceof StudioSignInFragment) && !(this instanceof BelsatroReAuthFragment)) {
            passwordContainsError = setError(passwordEditText, emailAuth.checkForErrorPassword(password));
        }
        if (!passwordContainsError && CTextUtils.isEmpty(password)) {
            setError(passwordEditText, BelsatroSettings.getString(R.string.belsatro_password_not_valid));
            passwordContainsError = true;
        }
        if (setError(emailEditText, emailAuth.checkForErrorEmail(email))) {
            return false;
        }
        return !passwordContainsError;
    }

    public void updateAuthProviders() {
        // Runs when app data is delivered. Old provider views are removed first so that buttons
        // are not duplicated. Each enabled provider gets the launcher, both callbacks and this
        // activity before its view is added. The email form is shown only when emailAuth is
        // enabled for this data. The divider appears only when providers and the email form are
        // both visible.
        BelsatroSDK.getBelsatroAppData().onData(data -> {
            BelsatroBaseActivity baseActivity = ((BelsatroBaseActivity) getActivity());
            if (baseActivity == null) {
                return;
            }
            Context context = baseActivity.getApplicationContext();
            ArrayList<BelsatroStudioAuth> enabledAuths = new ArrayList<>();
            providersLayout.removeAllViews();
            if (context instanceof BelsatroStudioApplication) {
                BelsatroStudioApplication studioApplication = (BelsatroStudioApplication) context;
                appProviders = studioApplication.getStudioProviderAuths();
                if (appProviders != null) {
                    for (BelsatroStudioAuth auth : appProviders) {
                        if (auth.isEnabled(data)) {
                            auth.setSignInLauncher(signInLauncher);
                            auth.onSuccess(this::onLoginSuccess);
                            auth.onError(this::onLoginError);
                            enabledAuths.add(auth);
                        }
                    }
                }
                StudioEmailAuth emailAuthMng = studioApplication.getEmailAuth();
                if (emailAuthMng != null) {
                    emailAuth = emailAuthMng;
                }
            }
            emailLayout.setVisibility(emailAuth != null && emailAuth.isEnabled(data) ? View.VISIBLE : View.GONE);
            if (enabledAuths.isEmpty()) {
                providersLayout.setVisibility(View.GONE);
                providersDivider.setVisibility(View.GONE);
            } else {
                providersLayout.setVisibility(View.VISIBLE);
                providersDivider.setVisibility(emailAuth != null && emailAuth.isEnabled(data) ? View.VISIBLE : View.GONE);
                for (BelsatroStudioAuth auth : enabledAuths) {
                    View view = auth.getView(providersLayout);
                    auth.attachActivity(baseActivity);
                    providersLayout.addView(view);
                }
            }
        }).load();
    }

    /**
     * A null settings object or a missing register consent returns early, so the checkboxes
     * already shown stay as they are.
     */
    public void updateConsent(ConsentSettingsData consentSettingsData) {
        if (consentSettingsData == null) {
            return;
        }
        BelsatroConsentData registerConsent = consentSettingsData.getRegisterConsent();
        if (registerConsent == null) {
            return;
        }
        internalUpdateConsent(registerConsent);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        if (BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous()) {
            openProfile();
            return;
        }
        BelsatroSDK.getBelsatroAppData(BelsatroSettings.getString(R.string.belsatro_app_key)).onData(this::updateData).load();
    }
}

/*
 * Runs a profile-editing screen: it binds the input views, loads app configuration and the stored
 * user profile, and writes edits back to the local Realm database before pushing them to Firebase
 * and the Belsatro server. updateContent is the hub: once app data arrives it sets field
 * visibility, toolbar buttons, consent checkboxes and style, then starts the async profile read
 * that fills the inputs. Saving runs a Realm transaction and, on success, posts the update and
 * leaves the screen; the isSaveStarted flag tells onDestroy whether to auto-save. Account deletion
 * goes through a re-auth activity, a forced Firebase token refresh, Firebase data removal and a
 * server delete request, and the loading phase is held until one of those paths ends.
 */
package com.belsatro.studio.profile.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.OnBelsatroActivityResultHandler;
import com.belsatro.sdk.activity.consent.BelsatroConsentCheckboxView;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.DefaultValues;
import com.belsatro.sdk.activity.profile.user.BelsatroAgeAdapter;
import com.belsatro.sdk.activity.profile.user.BelsatroGenderAdapter;
import com.belsatro.sdk.activity.profile.user.UserViewHolder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.DeleteUser;
import com.belsatro.sdk.service.web.request.user.UpdateProfile;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.engine.TimeUtilEngine;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.studio.android.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class StudioEditProfileFragment extends BelsatroContentFragment {

    /**
     * Request code used in three places that must agree: registering the result handler, launching
     * the re-auth activity, and removing the handler in onDestroy.
     */
    private static final int RE_AUTH_REQUEST_CODE = 476;
    /**
     * Keys identifying the top-right toolbar buttons added in updateToolbarButtons.
     */
    private static final String DELETE_ACCOUNT = "delete_account";
    private static final String POWERED_BY_BELSATRO = "powered_by_belsatro";
    private static final String LOGOUT = "logout";
    private static final String START_CONSENT = "start_consent";
    protected ViewGroup consentLayout;
    /**
     * Starts from the resource setting; updateContent recomputes it before the toolbar is built,
     * and app custom data may override it there.
     */
    private boolean isAccountDeleteEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_account_delete_enabled);

    /**
     * Key of the currently shown profile image, or null when none is set. It is filled by the
     * profile load and by image picks, and read when saving, when logging analytics and when
     * handling message 54.
     */
    protected String profileImageKey;
    /**
     * Null until app data loads in updateContent; while it is null, saving does nothing and
     * analytics on save are skipped.
     */
    private StudioAppProfile studioAppProfile;
    /**
     * Stays null when there is no Firebase connection interface or user id, and deleteAccount then
     * skips the Firebase deletion step.
     */
    private UserMyProfileFirebaseConnection userConnection;
    protected EditText emailEditText;
    protected CitySearchView citySearchView;
    protected EditText birthYearEditText;
    protected Spinner birthYearSpinner;
    private ImageView birthYearIcon;
    protected FrameLayout selectImageLayout;
    private Spinner genderSpinner;
    private BelsatroAgeAdapter birthYearAdapter;
    private BelsatroGenderAdapter genderAdapter;
    /**
     * Null until stylize gets a non-null style; applyTextStyle does nothing before then.
     */
    private StyleUtilEngine styleUtilEngine;
    private CardView nameInputLayout;
    private CardView emailInputLayout;
    private CardView cityInputLayout;
    private CardView genderInputLayout;
    private CardView birthYearInputLayout;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private BelsatroArticleView articleView;
    private View rootView;
    private Button okButton;
    private EditText nameEditText;
    private EditText genderEditText;
    private ImageView genderIcon;
    protected BelsatroModifiableImageView profileImageView;
    private CardView profileImageCard;
    private TextView userIdText;
    private ProgressBar okButtonLoadingSpinner;
    private ImageButton poweredByBelsatroLogo;
    private LinearLayout inputLayout;
    /**
     * Passed to each consent checkbox only when the checkbox is created, so it has to be set
     * before updateConsentData builds the views.
     */
    private BelsatroResultListener<BelsatroConsentCheckboxView> consentListener;
    /**
     * True from the moment a save starts; only a failed transaction resets it. onDestroy reads it
     * to avoid a second, automatic save.
     */
    private boolean isSaveStarted;

    @Override
    public int getLayout() {
        return R.layout.studio_edit_profile_fragment;
    }

    @Override
    public void onLayoutCreated(View root, Bundle savedInstanceState) {
        // Binds every view first; listenToFirebase runs last because its update callback calls
        // updateContent, which writes to these views.
        Context context = root.getContext();

        consentLayout = findViewById(R.id.studio_profile_consent_layout);
        rootView = findViewById(R.id.studio_profile_background_view);
        titleTextView = findViewById(R.id.studio_profile_title_text_view);
        profileImageCard = findViewById(R.id.studio_profile_image_view_layout_card);
        // First visibility guess from the user-data-save setting alone;
        // checkProfileFieldVisibility later also requires the app profile to enable the image.
        profileImageCard.setVisibility(BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save) ? View.VISIBLE : View.GONE);
        profileImageView = findViewById(R.id.studio_profile_image_view);
        descriptionTextView = findViewById(R.id.studio_profile_description_text_view);
        nameInputLayout = findViewById(R.id.studio_profile_input_name_layout);
        nameEditText = findViewById(R.id.studio_profile_input_name_edit_text);
        genderInputLayout = findViewById(R.id.studio_profile_input_gender_layout);
        emailInputLayout = findViewById(R.id.studio_profile_input_email_layout);
        genderEditText = findViewById(R.id.studio_profile_input_gender_edit_text);
        genderSpinner = findViewById(R.id.studio_profile_input_gender_spinner);
        birthYearInputLayout = findViewById(R.id.studio_profile_input_age_layout);
        birthYearSpinner = findViewById(R.id.studio_profile_input_age_spinner);
        cityInputLayout = findViewById(R.id.studio_profile_input_city_layout);
        citySearchView = findViewById(R.id.studio_profile_city_picker_view);
        emailEditText = findViewById(R.id.studio_profile_input_email_edit_text);
        okButton = findViewById(R.id.studio_sign_up_ok_button);
        okButtonLoadingSpinner = findViewById(R.id.studio_profile_ok_button_loading_spinner);
        articleView = findViewById(R.id.studio_profile_article_view);
        poweredByBelsatroLogo = findViewById(R.id.studio_profile_powered_by_belsatro_view);
        selectImageLayout = findViewById(R.id.studio_profile_image_button_view);
        selectImageLayout.setOnClickListener(this::onProfileImageClick);
        birthYearEditText = findViewById(R.id.studio_profile_input_age_edit_text);
        ImageView cityIcon = findViewById(R.id.studio_profile_city_icon);
        genderIcon = findViewById(R.id.studio_profile_input_gender_icon);
        birthYearIcon = findViewById(R.id.studio_profile_input_age_icon);
        ImageView nameIcon = findViewById(R.id.studio_profile_input_name_icon);
        ImageView emailIcon = findViewById(R.id.studio_profile_input_email_icon);
        ImageView userIdShareButton = findViewById(R.id.studio_profile_user_id_share_button);
        inputLayout = findViewById(R.id.studio_profile_input_layout);

        // Each input gets an IconTintTextWatcher bound to the icon beside it.
        nameEditText.addTextChangedListener(new IconTintTextWatcher(nameIcon));
        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);

        genderAdapter = new BelsatroGenderAdapter(context);
        genderAdapter.setSelectedTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        genderAdapter.setTextColors(Color.BLACK, Color.BLACK);
        genderAdapter.setDeselectionEnabled(false);
        // The listener is attached before the adapter and the initial selection, so it also runs
        // for the selection set when the screen opens.
        genderSpinner.setOnItemSelectedListener(new EditProfileSpinnerSelectionListener(genderEditText, genderIcon) {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                super.onItemSelected(parent, view, position, id);
                BelsatroValues.BelsatroGender belsatroGender = genderAdapter.getItem(position);

                // Restyles the whole tree after each selection, so the view shown for the new item
                // takes the style font and text color.
                applyTextStyle();

                // For the empty gender, the selected item's text is blanked and the separate
                // EditText is shown in its place, with the icon tinted light gray as for an
                // unfilled field.
                if (belsatroGender == BelsatroValues.BelsatroGender.NO_GENDER_SELECTED) {
                    if (view != null) {
                        UserViewHolder holder = (UserViewHolder) view.getTag();
                        if (holder != null) {
                            holder.getText().setText("");
                        }
                    }
                    genderEditText.setVisibility(View.VISIBLE);
                    genderIcon.setImageTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_light_gray)));
                }
            }
        });
        genderSpinner.setAdapter(genderAdapter);
        // Deselection is disabled for gender, so the screen starts on the explicit
        // NO_GENDER_SELECTED entry rather than on an empty position.
        genderSpinner.setSelection(genderAdapter.getPosition(BelsatroValues.BelsatroGender.NO_GENDER_SELECTED));

        birthYearAdapter = new BelsatroAgeAdapter(context);
        birthYearAdapter.setSelectedTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        birthYearAdapter.setTextColors(Color.BLACK, Color.BLACK);
        // Birth year allows deselection, and the initial selection is the adapter position for a
        // null year.
        birthYearAdapter.setDeselectionEnabled(true);
        birthYearSpinner.setOnItemSelectedListener(new EditProfileSpinnerSelectionListener(birthYearEditText, birthYearIcon) {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                super.onItemSelected(parent, view, position, id);
                applyTextStyle();
            }
        });
        birthYearSpinner.setAdapter(birthYearAdapter);
        birthYearSpinner.setSelection(birthYearAdapter.getPosition(null));

        // The city field uses the same text appearance as the other inputs and the localized city
        // hint.
        citySearchView.getAutoCompleteText().setTextAppearance(context, R.style.StudioProfileInputTextStyle);
        citySearchView.getAutoCompleteText().setHint(BelsatroSettings.getString(R.string.belsatro_city));
        citySearchView.getAutoCompleteText().addTextChangedListener(new IconTintTextWatcher(cityIcon));

        emailEditText.addTextChangedListener(new IconTintTextWatcher(emailIcon));

        okButton.setOnClickListener(this::onSaveProfileClick);

        userIdText = findViewById(R.id.studio_profile_user_id_text);

        View userIdCardView = findViewById(R.id.studio_profile_user_id_card);
        // The user id card is shown only when the feature flag is set; the id text itself is
        // filled by updateUserData.
        userIdCardView.setVisibility(BelsatroSettings.getBoolean(R.bool.belsatro_profile_user_id_enabled) ? View.VISIBLE : View.GONE);

        userIdShareButton.setOnClickListener(this::onUserIdShareClick);

        listenToFirebase();
        analyticProfileOpen();
    }

    private void analyticProfileOpen() {
        BelsatroAnalytic.event("profile").setAction("open").log();
    }

    /**
     * Builds the list of profile fields that are both enabled in app config and hold a value, and
     * logs it as a bracketed, comma-joined string. Example: with only name and city filled and
     * enabled, the data is "[name,city]".
     */
    private void analyticProfileSave() {
        if (studioAppProfile == null) return;

        List<String> filledFields = new ArrayList<>();
        if (studioAppProfile.isProfileImageEnabled() && !TextUtils.isEmpty(profileImageKey)) {
            filledFields.add("image");
        }
        if (studioAppProfile.isNameEnabled() && !TextUtils.isEmpty(nameEditText.getText())) {
            filledFields.add("name");
        }
        // The gender entry counts whenever the adapter returns a non-null item for the current
        // position.
        BelsatroValues.BelsatroGender gender = genderAdapter.getItem(genderSpinner.getSelectedItemPosition());
        if (studioAppProfile.isGenderEnabled() && gender != null) {
            filledFields.add("gender");
        }
        int selectedYearPosition = birthYearSpinner.getSelectedItemPosition();
        // Birth year only counts for positions above 0 that lie within the adapter, so position 0
        // is never counted.
        if (selectedYearPosition > 0 && selectedYearPosition < birthYearAdapter.getCount()) {
            Integer selectedYearItem = birthYearAdapter.getItem(selectedYearPosition);
            if (studioAppProfile.isAgeEnabled() && selectedYearItem != null) {
                filledFields.add("birthyear");
            }
        }
        BelsatroCityLocationData selectedCity = citySearchView.getSelectedCity();
        if (studioAppProfile.isCityEnabled() && selectedCity != null) {
            filledFields.add("city");
        }

        BelsatroAnalytic.event("profile").setAction("edit").addData("fields", "[" + TextUtils.join(",", filledFields) + "]").log();
    }

    private void applyTextStyle() {
        // Stays a no-op until stylize has created the style engine, so spinner selections made
        // before styling leave text unstyled.
        if (styleUtilEngine == null) return;

        String normalFontKey = styleUtilEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
        int textColor = styleUtilEngine.getTextColor();
        // Applies the normal font and the style text color to every text view under the root.
        BelsatroFontUtil.getInstance().setGroupFont(rootView, normalFontKey);
        BelsatroUtil.text().setViewGroupTextColor(rootView, textColor, false, null);
    }

    private boolean onRandomUsernameLongClick(View view) {
        d("Random username: %s", BelsatroSettings.user().generateRandomUsername());
        return true;
    }

    /**
     * Each input card is shown only when app config enables its field; the image card also still
     * needs the user-data-save setting.
     */
    private void checkProfileFieldVisibility(StudioAppProfile studioAppProfile) {
        if (studioAppProfile == null) return;
        profileImageCard.setVisibility(BelsatroSettings.getBoolean(R.bool.belsatro_user_data_save) && studioAppProfile.isProfileImageEnabled() ? View.VISIBLE : View.GONE);
        nameInputLayout.setVisibility(studioAppProfile.isNameEnabled() ? View.VISIBLE : View.GONE);
        genderInputLayout.setVisibility(studioAppProfile.isGenderEnabled() ? View.VISIBLE : View.GONE);
        birthYearInputLayout.setVisibility(studioAppProfile.isAgeEnabled() ? View.VISIBLE : View.GONE);
        cityInputLayout.setVisibility(studioAppProfile.isCityEnabled() ? View.VISIBLE : View.GONE);
        emailInputLayout.setVisibility(studioAppProfile.isEmailEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Firebase data is removed first, and the Belsatro user is deleted after that whatever the
     * Firebase result; that result is only logged.
     */
    private void deleteAccount(@Nullable String authToken) {
        if (userConnection != null) {
            userConnection.deleteInFirebase(result -> {
                i("User firebase data deletion result: %s", result);
                deleteBelsatroUser(authToken);
            });
        } else {
            deleteBelsatroUser(authToken);
        }
    }

    /**
     * An error with outdated credentials sends the user back through re-auth via
     * onDeleteAccountClick. After any finished request, a success logs out of both Belsatro and
     * Firebase, and the content phase is restored either way, ending the loading phase begun on
     * the delete click.
     */
    private void deleteBelsatroUser(@Nullable String authToken) {
        DeleteUser deleteUserRequest = new DeleteUser(authToken);
        deleteUserRequest.setOnErrorListener(data -> {
            if (deleteUserRequest.isCredentialsOld()) {
                onDeleteAccountClick(null);
            }
        }).setOnAfterRequestListener(result -> {
            if (result) {
                BelsatroSettings.user().logout();
                FirebaseAuth.getInstance().signOut();
            }
            startContentPhase();
        }).runRequest();
    }

    /**
     * Runs only after the Realm transaction succeeds. The loading state set by the save is cleared
     * later, by postProfileUpdate's request callback, not here.
     */
    private void onProfileSaveSuccess() {
        postProfileUpdate();
        analyticProfileSave();
        BelsatroUtil.text().hideKeyboard(okButton);
        pressBack();
    }

    /**
     * A Firebase profile connection is opened only when a connection interface exists and it gives
     * a non-empty user id. Each update from it reloads all content, and the connection is bound to
     * the view lifecycle owner.
     */
    private void listenToFirebase() {
        FirebaseConnectionInterface firebaseAuth = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseAuth != null) {
            String authUser = firebaseAuth.getFirebaseUserID();
            if (!CTextUtils.isEmpty(authUser)) {
                userConnection = UserMyProfileFirebaseConnection.init(authUser);
                userConnection.setOnUpdate(() -> {
                    d("userConnectionUpdate ready");
                    updateContent();
                });
                userConnection.startConnection(getViewLifecycleOwner());
            }
        }
    }

    /**
     * Each checkbox is tagged with the profile UI location and receives the listener held at
     * creation time.
     */
    private View makeConsentCheckboxView(BelsatroConsentInterface consentData) {
        BelsatroConsentCheckboxView checkboxView = new BelsatroConsentCheckboxView(consentLayout.getContext());
        checkboxView.setUiLocation("profile");
        checkboxView.setConsent(consentData);
        checkboxView.setListener(consentListener);

        return checkboxView;
    }

    /**
     * The result handler is registered before the re-auth activity starts, so the result can be
     * routed back to onActivityResult. A null intent or a missing activity only shows a generic
     * error toast.
     */
    private void onDeleteAccountClick(View view) {
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.addActivityResultListener(RE_AUTH_REQUEST_CODE, onActivityResult);
            Intent loginIntent = OnBelsatroContentClick.internalUrl("belsatro://re-auth").makeBelsatroContentIntent(activity, false);
            if (loginIntent != null) {
                // Loading phase ends through startContentPhase, when re-auth is not OK, when the
                // fresh token can't be had, or after the delete request completes.
                startLoadingPhase();
                ActivityCompat.startActivityForResult(activity, loginIntent, RE_AUTH_REQUEST_CODE, null);
            } else {
                Toast.makeText(activity, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Belsatro logout runs before the Firebase call, then the screen closes.
     */
    private void onLogoutClick(View view) {
        BelsatroSettings.user().logout();
        FirebaseAuth.getInstance().signOut();
        d("Logout");
        finish();
    }

    private void onUserIdShareClick(View view) {
        // Share text is two lines: the localized user-id label, then the id shown on screen.
        String shareText = BelsatroSettings.getString(R.string.belsatro_user_id) + "\n" + userIdText.getText().toString();
        OnBelsatroContentClick onUserIdShareClick = OnBelsatroContentClick.internalUrl("belsatro://share/").setShareText(shareText);
        onUserIdShareClick.openContent();
    }

    /**
     * Handles the result of the re-auth activity launched by onDeleteAccountClick.
     */
    private final OnBelsatroActivityResultHandler onActivityResult = new OnBelsatroActivityResultHandler() {
        @Override
        public void attachActivity(@Nullable BelsatroBaseActivity activity) {
            d("attachActivity");
        }

        @Override
        public void onHandleActivityResult(int requestCode, int resultCode, Intent data) {
            d("onHandleActivityResult: request[%s] result[%s]", requestCode, resultCode);
            // Anything other than an OK re-auth result ends the loading phase without deleting.
            if (requestCode == RE_AUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    // The token is force-refreshed so the delete request carries a token issued
                    // after the fresh sign-in.
                    firebaseUser.getIdToken(true).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            d("FirebaseUser[%s] token received", firebaseUser.getUid());
                            deleteAccount(token);
                        } else {
                            e(task.getException(), "Error getting firebase user token");
                            Activity currentActivity = getActivity();
                            if (currentActivity != null) {
                                Toast.makeText(currentActivity, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_LONG).show();
                            }
                            startContentPhase();
                        }
                    });
                } else {
                    // Without a current Firebase user, the delete still runs, with a null token.
                    deleteAccount(null);
                }
            } else {
                startContentPhase();
            }
        }
    };

    /**
     * Pushes the profile to Firebase, then sends it to the server; the loading state ends when the
     * server request finishes, whatever its result.
     */
    private void postProfileUpdate() {
        BelsatroSettings.user().updateMyProfileToFirebase();
        UpdateProfile request = new UpdateProfile();
        request.setOnAfterRequestListener(result -> {
            setIsLoadingRequest(false);
        }).runRequest();
    }

    /**
     * Disables the inputs and the save button while a request runs. The button label is cached in
     * a view tag and blanked so the spinner shows alone. A second call with true finds the label
     * already empty and keeps the first cached value, and a restore with no cached value leaves
     * the text as it is.
     */
    private void setIsLoadingRequest(boolean isLoading) {
        profileImageCard.setEnabled(!isLoading);
        nameEditText.setEnabled(!isLoading);
        genderSpinner.setEnabled(!isLoading);
        birthYearSpinner.setEnabled(!isLoading);
        emailEditText.setEnabled(!isLoading);
        okButton.setEnabled(!isLoading);
        if (isLoading) {
            CharSequence buttonText = okButton.getText();
            if (!TextUtils.isEmpty(buttonText)) {
                okButton.setTag(R.id.studio_profile_cached_text, buttonText.toString());
            }
            okButton.setText("");
        } else {
            Object buttonText = okButton.getTag(R.id.studio_profile_cached_text);
            if (buttonText != null) {
                okButton.setText(buttonText.toString());
            }
        }
        okButtonLoadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * The consent layout is emptied and refilled with one checkbox per sub-consent of the register
     * consent. With no consent settings it is hidden. With settings but no register consent, it is
     * emptied and its visibility is left unchanged.
     */
    private void updateConsentData(BelsatroAppData appData) {
        if (appData.getConsent() != null) {
            BelsatroConsentData registerConsent = appData.getConsent().getRegisterConsent();
            consentLayout.removeAllViews();
            if (registerConsent != null) {
                consentLayout.setVisibility(View.VISIBLE);
                for (BelsatroSubConsentData subConsent : registerConsent.getSubConsents()) {
                    View checkboxView = makeConsentCheckboxView(subConsent);
                    consentLayout.addView(checkboxView);
                }
            }
        } else {
            consentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called with an open transaction Realm. Only BelsatroConsentCheckboxView children
     * holding consent data are saved, each with its current checked state.
     */
    public void saveConsents(Realm transactionRealm) {
        for (int i = 0; i < consentLayout.getChildCount(); i++) {
            View child = consentLayout.getChildAt(i);
            if (child instanceof BelsatroConsentCheckboxView) {
                BelsatroConsentCheckboxView checkboxView = (BelsatroConsentCheckboxView) child;
                BelsatroConsentInterface consentData = checkboxView.getConsentData();
                if (consentData != null) {
                    boolean isConsent = checkboxView.isChecked();
                    BelsatroSettings.consent().saveConsentInTransaction(consentData, isConsent, false, transactionRealm);
                    d("saveConsent() Consent[%s] isConsent[%s]", consentData.getTitle(), isConsent);
                }
            }
        }
    }

    /**
     * The email shown comes from the stored profile, falling back to the signed-in Firebase user's
     * email when the stored one is empty.
     */
    private void updateEmail(BelsatroMyProfile myProfile) {
        String email = myProfile.getEmail();
        if (CTextUtils.isEmpty(email)) {
            // User might not have email saved in Realm yet
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                email = firebaseUser.getEmail();
            }
        }
        emailEditText.setText(email);
    }

    /**
     * Adds up to four toolbar buttons, in order: powered-by, delete account, logout and start
     * consent.
     */
    private void updateToolbarButtons(BelsatroAppData appData) {
        StudioProfilePhase profileData = studioAppProfile != null ? studioAppProfile.getProfile() : null;

        // Powered-by is shown when profile data is missing or flags it. Its link defaults to the
        // string resource and is replaced by the profile's link whenever profile data exists.
        if (profileData == null || profileData.isPoweredByBelsatro()) {
            String poweredByLink = BelsatroSettings.getString(R.string.belsatro_powered_by_belsatro_link);
            if (profileData != null) {
                poweredByLink = profileData.getPoweredByBelsatroLink();
            }
            addTopRightButton(BelsatroButtonConfig.create(POWERED_BY_BELSATRO)
                    .setText(BelsatroSettings.getString(R.string.belsatro_dot_com))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_belsatro_logo)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(new OnBelsatroContentClick()
                                                .setTarget("web")
                                                .setWebUrl(poweredByLink)
                                                .setOpenInBrowser(true))
            );
        }

        // Reads the flag that updateContent sets just before calling this method.
        if (isAccountDeleteEnabled) {
            addTopRightButton(BelsatroButtonConfig.create(DELETE_ACCOUNT)
                    .setText(BelsatroSettings.getString(R.string.belsatro_delete_account))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_unvote)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(this::onDeleteAccountClick));
        }

        // Logout is shown by default when there is no app profile, and otherwise only when the
        // profile enables it.
        if (studioAppProfile == null || studioAppProfile.isLogoutEnabled()) {
            addTopRightButton(BelsatroButtonConfig.create(LOGOUT)
                    .setText(BelsatroSettings.getString(R.string.belsatro_logout))
                    .setHideTextInToolbar(true)
                    .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_logout)
                    .setIconTint(Color.BLACK)
                    .setOnClickListener(this::onLogoutClick));
        }

        ConsentSettingsData consentSettings = appData.getConsent();
        if (consentSettings != null) {
            BelsatroConsentData startGateConsent = consentSettings.getStartConsent();
            if (startGateConsent != null) {
                // Opens the start consent screen through an internal URL ending in that consent's
                // key.
                addTopRightButton(BelsatroButtonConfig.create(START_CONSENT)
                        .setText(startGateConsent.getTitle())
                        .setHideTextInToolbar(true)
                        .setIconTint(Color.BLACK)
                        .setImageRes(com.belsatro.sdk.R.drawable.belsatro_ic_list)
                        .setOnClickListener(OnBelsatroContentClick.internalUrl("belsatro://consent/" + startGateConsent.getKey()))
                );
            }
        }
    }

    /**
     * Reads the user's profile in Realm and returns an unmanaged copy, so the result callback can
     * use it outside the read's Realm instance; a missing profile leaves the inputs untouched.
     */
    private void updateUserData() {
        BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile belsatroMyProfile = BelsatroMyProfile.getMyProfile(realm, BelsatroSettings.user().getMyUserKey());
            if (belsatroMyProfile != null) {
                return realm.copyFromRealm(belsatroMyProfile);
            }
            return belsatroMyProfile;
        }).onResult(myProfile -> {
            if (myProfile == null) return;

            BelsatroImageData image = myProfile.getImage();
            if (image != null) {
                profileImageKey = image.getKey();
            }
            // Loads the stored image into the view, with the grey profile icon as the default.
            myProfile.getImageChooser()
                    .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                    .to(profileImageView);
            String fullName = myProfile.getFullName();
            // An empty stored name is replaced in the field by a generated random username, which
            // a save then stores.
            if (CTextUtils.isEmpty(fullName)) {
                fullName = BelsatroSettings.user().generateRandomUsername();
            }
            nameEditText.setText(fullName);
            BelsatroValues.BelsatroGender gender = BelsatroValues.BelsatroGender.getGender(myProfile.getGender());

            genderSpinner.setSelection(genderAdapter.getPosition(gender));
            // The stored birth date is reduced to its year to find the spinner position. Example:
            // a date in 1990 selects the position of 1990, and a null date selects the adapter's
            // position for null.
            Date yearOfBirth = myProfile.getYearOfBirth();
            if (yearOfBirth != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(yearOfBirth);
                int year = calendar.get(Calendar.YEAR);
                birthYearSpinner.setSelection(birthYearAdapter.getPosition(year));
            } else {
                birthYearSpinner.setSelection(birthYearAdapter.getPosition(null));
            }

            BelsatroCityLocationData city = myProfile.getCity();
            if (city != null) {
                citySearchView.setSelectedCity(city);
            }
            // Email is re-enabled here because setIsLoadingRequest may have disabled it.
            emailEditText.setEnabled(true);
            updateEmail(myProfile);
            // The profile key is what the user id card shows and what the share button sends.
            userIdText.setText(myProfile.getKey());
        }).runTransactionAsync();
    }

    @Override
    public void updateContent(BelsatroScreenActivity baseActivity, Bundle arguments) {
        // Loads the app data asynchronously; nothing is updated when the data, its studio profile
        // or the profile phase is missing.
        BelsatroSDK
                .getBelsatroAppData(BelsatroSettings.getString(R.string.belsatro_app_key))
                .onData(appData -> {
                    if (appData != null) {
                        studioAppProfile = appData.getStudioAppProfile();
                        if (studioAppProfile != null) {
                            checkProfileFieldVisibility(studioAppProfile);
                            StudioProfilePhase profileData = studioAppProfile.getProfile();
                            if (profileData != null) {
                                titleTextView.setText(profileData.getTitle());
                                BelsatroUtil.text(titleTextView).html(profileData.getTitle()).makeLinksClickable();
                                BelsatroUtil.text(descriptionTextView).makeLinksClickable().html(profileData.getDescription());
                                BelsatroUtil.text(okButton).html(BelsatroSettings.getString(R.string.belsatro_save_profile));
                                if (profileData.isPoweredByBelsatro()) {
                                    poweredByBelsatroLogo.setOnClickListener(new OnBelsatroContentClick()
                                                                                     .setTarget("web")
                                                                                     .setWebUrl(profileData.getPoweredByBelsatroLink())
                                                                                     .setOpenInBrowser(true));
                                    poweredByBelsatroLogo.setVisibility(View.VISIBLE);
                                } else {
                                    poweredByBelsatroLogo.setVisibility(View.GONE);
                                }
                                articleView.update(profileData.getArticle());
                                JSONObject customData = appData.getCustomData();
                                // Recomputed on every content update: the resource default applies
                                // first, and the app custom data key is_delete_enabled overrides
                                // it when present. Example: resource true and custom data
                                // {"is_delete_enabled":false} give false, so no delete button is
                                // added.
                                isAccountDeleteEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_account_delete_enabled);
                                if (customData != null) {
                                    isAccountDeleteEnabled = customData.optBoolean("is_delete_enabled", isAccountDeleteEnabled);
                                }
                                // The flag above has to be set before the toolbar buttons are
                                // built.
                                updateToolbarButtons(appData);
                                updateUserData();
                                updateConsentData(appData);
                                // Styling runs last, after the inputs and consent views exist, so
                                // they take the style too.
                                stylize(profileData.getStyle());
                            }
                        }
                    }
                })
                .load();
    }

    public void onProfileImageClick(View button) {
        // Opens the image picker with request id 6005, the same id selectImageListener is
        // registered under, and allows an empty result.
        new OnBelsatroContentClick().setImageRequestID(6005).setEmptyAllowed(true).openContent();
    }

    /**
     * Only onImagePicked acts; cancel, upload and multi-pick events are ignored.
     */
    private final PickImageListener selectImageListener = new PickImageListener() {
        @Override
        public void onImagePickCanceled() {
        }

        @Override
        public void onImagePicked(String imageKey) {
            updateProfileImage(imageKey);
        }

        @Override
        public void onImageUploadStarted() {
        }

        @Override
        public void onImageUploadFailed() {
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
        }
    };

    /**
     * An empty key clears the image back to the grey icon and forgets the key. Otherwise the key
     * is stored at once and the image data loads asynchronously, falling back to the grey icon
     * when no data comes.
     */
    public void updateProfileImage(@Nullable String imageKey) {
        if (CTextUtils.isEmpty(imageKey)) {
            profileImageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
            profileImageKey = null;
            return;
        }
        profileImageKey = imageKey;
        BelsatroSDK.getImage(imageKey).onData(imageData -> {
            if (imageData != null) {
                imageData.getImageChooser()
                        .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                        .to(profileImageView);
            } else {
                profileImageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
            }
        }).load();
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onResume under the same id.
        BelsatroSettings.image().removeImagePickListener(6005, selectImageListener);
        super.onDestroyView();
    }

    public void setConsentListener(BelsatroResultListener<BelsatroConsentCheckboxView> listener) {
        consentListener = listener;
    }

    /**
     * Walks the tree recursively: image views get a color filter, groups are descended into, and
     * other views tagged "divider" get the color as background. The root passed in has to be a
     * ViewGroup.
     */
    public void applyColorsOnIconsAndBar(@ColorInt int color, View rootView) {
        if (rootView != null) {
            ViewGroup v = (ViewGroup) rootView;
            for (int i = 0; i < v.getChildCount(); i++) {
                View view = v.getChildAt(i);
                if (view instanceof AppCompatImageView) {
                    ((AppCompatImageView) view).setColorFilter(color);
                } else if (view instanceof ViewGroup) {
                    applyColorsOnIconsAndBar(color, view);
                } else {
                    if (view.getTag() != null && CTextUtils.isSame("divider", view.getTag().toString())) {
                        view.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * A null style leaves the screen unstyled and the style engine unset.
     */
    public void stylize(BelsatroStyle style) {
        if (style == null) return;

        styleUtilEngine = BelsatroUtil.style(style);

        // Green is the fallback primary color when the style engine gives none.
        int primaryColor = styleUtilEngine.getPrimaryColor(Color.GREEN);
        int textColor = styleUtilEngine.getTextColor();
        int bgColor = styleUtilEngine.getBackgroundColor();

        // The image button ripple uses the engine's primary color, set before the hex overrides
        // below are applied.
        BelsatroUtil.view(selectImageLayout).setupRippleBackground(0, primaryColor, primaryColor, 1);

        // Hex colors set directly on the style override the engine's background and primary colors
        // for the rest of this method.
        if (style.getBgColor() != null) {
            bgColor = BelsatroUtil.color().hexToColor(style.getBgColor());
        }
        if (style.getPrimaryColor() != null) {
            primaryColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
        }

        applyTextStyle();
        applyColorsOnIconsAndBar(textColor, inputLayout);
        poweredByBelsatroLogo.setBackgroundTintList(ColorStateList.valueOf(textColor));
        if (rootView != null) {
            rootView.setBackgroundColor(bgColor);
        }

        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
            // Button text uses the color that contrasts with the primary color, keeping the label
            // readable on the button background.
            okButton.setTextColor(BelsatroUtil.color().getContrastColor(primaryColor));
            BelsatroUtil.view(okButton).setupRippleBackground(primaryColor, BelsatroUtil.color().getContrastColor(primaryColor), Color.BLACK);
        }

        if (okButtonLoadingSpinner != null) {
            // The loading spinner is tinted from the background color.
            BelsatroUtil.color().setupSpinnerColor(okButtonLoadingSpinner, bgColor);
        }
    }

    /**
     * Reads all inputs on the UI thread, writes them to the stored profile in an async Realm
     * transaction, then posts the update on success. Nothing happens until app data has loaded.
     */
    public void onSaveProfileClick(View view) {
        if (studioAppProfile == null) {
            return;
        }
        setIsLoadingRequest(true);
        isSaveStarted = true;

        String email = emailEditText.getText().toString();
        String fullName = nameEditText.getText().toString();
        String genderValue = null;
        int selectedGenderPosition = genderSpinner.getSelectedItemPosition();
        // A valid position whose item is null is saved as NO_GENDER_SELECTED's value; an
        // out-of-range position leaves the gender null, and it is then not written.
        if (selectedGenderPosition >= 0 && selectedGenderPosition < genderAdapter.getCount()) {
            BelsatroValues.BelsatroGender gender = genderAdapter.getItem(selectedGenderPosition);
            gender = DefaultValues.orDefault(gender, BelsatroValues.BelsatroGender.NO_GENDER_SELECTED);
            genderValue = gender.value;
        }

        String yearOfBirthString = null;
        int selectedYearPosition = birthYearSpinner.getSelectedItemPosition();
        if (selectedYearPosition >= 0 && selectedYearPosition < birthYearAdapter.getCount()) {
            Integer selectedYearItem = birthYearAdapter.getItem(selectedYearPosition);
            if (selectedYearItem != null) {
                // Only the year of today's date is replaced before formatting. Example: picking
                // 1990 formats today's month and day in 1990 for the service.
                TimeUtilEngine timeUtilEngine = new TimeUtilEngine();
                Calendar calendar1 = Calendar.getInstance();
                calendar1.set(Calendar.YEAR, selectedYearItem);
                yearOfBirthString = timeUtilEngine.formatServiceBirthday(calendar1.getTime());
            }
        }

        BelsatroCityLocationData city = citySearchView.getSelectedCity();
        // Typed city text that matches no selected city only marks the field with an error; the
        // save goes on, and the stored city is cleared.
        if (city == null && !TextUtils.isEmpty(citySearchView.getAutoCompleteText().getText().toString())) {
            citySearchView.getAutoCompleteText().setError(BelsatroSettings.getString(R.string.belsatro_generic_error));
        }

        // Effectively final copies, so the transaction lambda can capture them.
        String selectedGender = genderValue;
        String selectedYearOfBirth = yearOfBirthString;
        BelsatroRealmHelper.transaction(transactionRealm -> {
            if (studioAppProfile != null) {
                BelsatroMyProfile myProfile = BelsatroMyProfile.getMyProfile(transactionRealm, BelsatroSettings.user().getMyUserKey());

                if (myProfile != null) {
                    // Email is written whatever the email field setting; the other fields are
                    // written only when app config enables them.
                    myProfile.setEmail(email);

                    if (studioAppProfile.isProfileImageEnabled()) {
                        // The image is looked up in this transaction's Realm by the current key.
                        myProfile.setImage(BelsatroImageData.getImage(transactionRealm, profileImageKey));
                    }
                    if (studioAppProfile.isNameEnabled()) {
                        myProfile.setFullName(fullName);
                        // The name goes to both the stored profile and the user settings.
                        BelsatroSettings.user().setFullName(fullName);
                    }
                    if (selectedGender != null && studioAppProfile.isGenderEnabled()) {
                        myProfile.setGender(selectedGender);
                    }
                    if (studioAppProfile.isAgeEnabled()) {
                        // Written even when null, so an empty birth year clears the stored one.
                        myProfile.setYearOfBirth(selectedYearOfBirth);
                    }
                    if (studioAppProfile.isCityEnabled()) {
                        if (city != null) {
                            // The city is copied into Realm first, so the profile links to a
                            // managed object.
                            myProfile.setCity(transactionRealm.copyToRealmOrUpdate(city));
                        } else {
                            myProfile.setCity(null);
                        }
                    }

                    // Consents are saved inside the same transaction, so they commit or fail
                    // together with the profile.
                    saveConsents(transactionRealm);
                    transactionRealm.copyToRealmOrUpdate(myProfile);
                }
            }
        }).onSuccess(() -> {
            onProfileSaveSuccess();
        }).onError(error -> {
            // A failed transaction re-enables the form and lets onDestroy auto-save again.
            isSaveStarted = false;
            setIsLoadingRequest(false);
        }).runTransactionAsync();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 2 reloads all content. Message 54 resets the image only when its object equals
        // the current image key. Every message is then passed to the parent handler.
        switch (message.what) {
            case 2:
                updateContent();
                break;
            case 54:
                if (message.obj != null && message.obj.equals(profileImageKey)) {
                    updateProfileImage(null);
                }
                break;
        }
        return super.handleMessage(message);
    }

    @Override
    public void onDestroy() {
        // Drops the re-auth result handler registered in onDeleteAccountClick.
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.removeActivityResultListener(RE_AUTH_REQUEST_CODE);
        }
        // A successful save leaves the screen with isSaveStarted still true, so no second save
        // runs here.
        if (BelsatroSettings.user().isLoggedIn() && !isSaveStarted) {
            // Save pending edits when leaving the screen without a save that succeeded or is running
            onSaveProfileClick(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, so picks made while the picker is in front reach
        // selectImageListener.
        BelsatroSettings.image().addImagePickListener(6005, selectImageListener);
    }
}

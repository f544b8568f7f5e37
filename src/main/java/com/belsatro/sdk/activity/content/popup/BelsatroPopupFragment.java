/*
 * A general dialog popup with a title, a description, an optional icon, a close button and an
 * optional OK button, which can also serve as a progress dialog. Callers create it through a
 * createPopup factory, which stores the dialog type in the arguments, then configure it with
 * chained setters. The setters only store values; updateContent copies them into the views on
 * every resume. Pressing close or OK fades the card out, closes the popup and then runs the
 * matching callback, while tapping the background closes it without any callback. updateProgress
 * posts the value through BelsatroWorkService.runOnUiThread.
 */
package com.belsatro.sdk.activity.content.popup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkWeb;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class BelsatroPopupFragment extends BelsatroBasePopupFragment {

    private static final String BUNDLE_TYPE_KEY = "bundle_type_key";
    /**
     * Passing this code to setPopupErrorText selects the no-connection title and description.
     */
    public static final int ERROR_NO_INTERNET = -3333;

    public static final int TYPE_ERROR_DIALOG = 111;
    public static final int TYPE_PROGRESS_DIALOG = 112;

    private Button closeButton;
    private Button okButton;

    private CardView progressCard;
    private CardView popupCard;
    private ImageView popupIcon;
    private TextView titleText;
    private TextView descriptionText;
    private View buttonDivider;

    private String title, description;
    private Integer icon;
    private Runnable onCancelListener, onOkListener;

    /**
     * These defaults are resolved when the fragment object is constructed; setCloseButtonText and
     * setOkButtonText replace them afterwards.
     */
    private String closeButtonText = BelsatroSettings.getString(R.string.belsatro_close);
    private String okButtonText = BelsatroSettings.getString(R.string.belsatro_ok);

    public ProgressBar progressBar;
    /**
     * Set only by setOnPositiveClick; okButtonVisibility shows the OK button and divider only
     * while this is true.
     */
    private boolean isShowOkButton = false;

    private WeakReference<BelsatroScreenActivity> weakActivity;

    @Override
    public int getLayout() {
        return R.layout.belsatro_content_popup_fragment;
    }

    @Override
    public void onLayoutCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        popupCard = findViewById(R.id.belsatro_content_popup_card);
        popupIcon = findViewById(R.id.belsatro_content_popup_icon);
        titleText = findViewById(R.id.belsatro_content_popup_title_text);
        descriptionText = findViewById(R.id.belsatro_content_popup_description_text);
        closeButton = findViewById(R.id.belsatro_content_popup_close_button);
        okButton = findViewById(R.id.belsatro_content_popup_ok_button);
        buttonDivider = findViewById(R.id.belsatro_content_popup_button_divider);
        progressBar = findViewById(R.id.belsatro_content_progressBar);
        // Progress is expressed in percent, matching the percentage that updateProgress passes
        // through.
        progressBar.setMax(100);

        // A tap outside the buttons closes the popup without running either click callback.
        rootView.setOnClickListener(view -> closePopup());

        // Error dialogs hide the progress bar; every other type, including a missing type value of
        // 0, centres the title instead.
        if(getType() == TYPE_ERROR_DIALOG) {
            progressBar.setVisibility(View.GONE);
        } else {
            titleText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle bundle) {
        titleText.setText(title);
        descriptionText.setText(description);
        // A boxed icon lets null mean that no icon was set, and in that case the icon view is
        // hidden.
        if (icon != null) {
            Drawable drawable = activity.getDrawable(icon);
            popupIcon.setImageDrawable(drawable);
        } else {
            popupIcon.setVisibility(View.GONE);
        }
        closeButton.setText(closeButtonText);
        closeButton.setVisibility(View.VISIBLE);
        // Listeners are reattached on every update; each one closes the popup before running its
        // stored callback.
        okButton.setOnClickListener(view -> onOkClick(view));
        closeButton.setOnClickListener(view -> onCloseClick(view));

        // okButtonVisibility only ever shows the button, so once shown it stays visible across
        // later updates.
        okButtonVisibility();
        changeCardVisibility(true);

    }

    private void okButtonVisibility() {
        if(isShowOkButton) {
            buttonDivider.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(okButtonText);
        }
    }

    private void changeCardVisibility(boolean appear) {
        // Rotation is reset in both branches so the icon starts unrotated before any new
        // animation.
        popupIcon.setRotation(0);
        if (appear) {
            // The card starts fully transparent and fades in over 400 ms while the icon animator
            // plays on popupIcon.
            popupCard.setAlpha(0f);
            popupCard.setVisibility(View.VISIBLE);
            popupCard.animate().setDuration(400).alpha(1f).start();
            Animator iconAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.error_fragment_icon);
            iconAnimator.setTarget(popupIcon);
            iconAnimator.start();
        } else {
            // The fade out takes 200 ms, and the card is set to GONE only in the end action, after
            // the alpha reaches 0.
            popupCard.animate().setDuration(200).withEndAction(() -> popupCard.setVisibility(View.GONE)).alpha(0f).start();
        }
    }

    private void onCloseClick(View view) {
        // The order is fade out, request removal, then callback, so the callback runs after the
        // popup has been asked to close.
        changeCardVisibility(false);
        closePopup();
        if (onCancelListener != null) {
            onCancelListener.run();
        }
    }

    private void onOkClick(View view) {
        changeCardVisibility(false);
        closePopup();

        if (onOkListener != null) {
            onOkListener.run();
        }
    }

    /**
     * Lint restricts type arguments to these two constants; source retention keeps the annotation
     * out of the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_ERROR_DIALOG, TYPE_PROGRESS_DIALOG})
    public @interface DialogType {
    }

    /**
     * Creates BelsatroPopupFragment with title and description for the given error code.
     */
    public static BelsatroPopupFragment createPopup(int errorCode, @DialogType int type) {
        // Title and description derived from errorCode are set here, and a later setTitle or
        // setDescription call replaces them.
        BelsatroPopupFragment fragment = new BelsatroPopupFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TYPE_KEY, type);
        fragment.setArguments(args);
        fragment.setPopupErrorText(errorCode);
        return fragment;
    }

    /**
     * Creates BelsatroPopupFragment.
     */
    public static BelsatroPopupFragment createPopup(@DialogType int type) {
        BelsatroPopupFragment fragment = new BelsatroPopupFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates BelsatroPopupFragment.
     */
    public static BelsatroPopupFragment createPopup() {
        // Without an explicit type the popup is an error dialog, which hides the progress bar.
        BelsatroPopupFragment fragment = new BelsatroPopupFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TYPE_KEY, TYPE_ERROR_DIALOG);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Missing arguments fall back to an error dialog. Arguments without the key return 0, which
     * matches neither constant.
     */
    private int getType() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(BUNDLE_TYPE_KEY);
        }

        return TYPE_ERROR_DIALOG;
    }

    /**
     * Maps a code to texts. NOT_FOUND or GONE give "download failed" with "does not exist".
     * Authorization and timeout codes set only a title, leaving any earlier description in place.
     * Unlisted codes fall to the generic title with the URL load error text.
     */
    private void setPopupErrorText(int value) {
        switch (value) {
            case ERROR_NO_INTERNET:
                setTitle(BelsatroSettings.getString(R.string.belsatro_no_internet_connection));
                setDescription(BelsatroSettings.getString(R.string.belsatro_check_your_connection));
                break;
            case OkWeb.UNAUTHORIZED:
            case OkWeb.FORBIDDEN:
            case OkWeb.REQUEST_TIMEOUT:
            case OkWeb.GATEWAY_TIMEOUT:
            case OkWeb.SOCKET_TIMEOUT:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                break;
            // -1 is grouped with bad-request and server errors and gets the download-failed
            // description.
            case -1:
            case OkWeb.BAD_REQUEST:
            case OkWeb.INTERNAL_SERVER_ERROR:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                setDescription(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                break;
            case OkWeb.GONE:
            case OkWeb.NOT_FOUND:
                setTitle(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                setDescription(BelsatroSettings.getString(R.string.belsatro_content_does_not_exist));
                break;
            default:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                setDescription(BelsatroSettings.getString(R.string.belsatro_url_load_error));
                break;
        }
    }

    public BelsatroPopupFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public BelsatroPopupFragment setDescription(String description) {
        this.description = description;
        return this;
    }

    public BelsatroPopupFragment setIcon(@DrawableRes int icon) {
        this.icon = icon;
        return this;
    }

    public BelsatroPopupFragment setOkButtonText(String okText) {
        this.okButtonText = okText;
        return this;
    }

    public BelsatroPopupFragment setCloseButtonText(String closeText) {
        this.closeButtonText = closeText;
        return this;
    }

    public BelsatroPopupFragment setOnNegativeClick(@Nullable Runnable onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    /**
     * Registering a positive callback, even a null one, is what makes the OK button appear.
     */
    public BelsatroPopupFragment setOnPositiveClick(@Nullable Runnable onOkButton) {
        isShowOkButton = true;
        this.onOkListener = onOkButton;
        return this;
    }

    /**
     * Has the same effect as setTitle; both write the same field.
     */
    public BelsatroPopupFragment setPopupTitle(String title) {
        this.title = title;
        return this;
    }

    public BelsatroPopupFragment setPopupDescription(String description) {
        this.description = description;
        return this;
    }

    public void updateProgress(int percentage) {
        // Before onLayoutCreated has bound the bar, progress updates are silently dropped.
        if (progressBar != null) {
            BelsatroWorkService.runOnUiThread(() -> progressBar.setProgress(percentage));
        }
    }
}

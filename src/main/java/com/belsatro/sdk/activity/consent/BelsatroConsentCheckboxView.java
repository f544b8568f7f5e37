/*
 * Custom consent row that inflates a title, an expandable description, an arrow and a checkbox
 * into a RelativeLayout and fills them from a consent record. setConsent shows the record's text
 * and default choice, applies its style, then asynchronously sets the checkbox from any answer the
 * user saved in Realm. setUiLocation should be called first, because setStyle reads uiLocation.
 * Tapping the row expands or collapses the description when the arrow is shown and toggles the
 * checkbox otherwise. Every change of checked state is reported to the listener with this view.
 */
package com.belsatro.sdk.activity.consent;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroConsentCheckboxView extends RelativeLayout {

    /**
     * Candidate values for uiLocation; setStyle hides the description and arrow when the style
     * modifier does not contain the current uiLocation as a substring.
     */
    public static final String UI_LOCATION_SIGN_UP = "signup";
    public static final String UI_LOCATION_PROFILE = "profile";

    public BelsatroConsentCheckboxView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Current record; updateFromSavedConsent also compares it by identity to drop stale async
     * results.
     */
    private BelsatroConsentInterface consentData;
    private BelsatroResultListener<BelsatroConsentCheckboxView> listener;
    private String uiLocation;

    private TextView titleText;
    private TextView descriptionText;
    private CheckBox checkBox;
    private ImageView arrowImage;

    private void init(Context context) {
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.belsatro_consent_checkbox_layout, this, true);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.titleText = findViewById(R.id.belsatro_consent_checkbox_title_text);
        this.setBackgroundResource(R.drawable.transparent_button_black);
        this.setLayoutTransition(new LayoutTransition());
        this.setFocusable(true);
        this.setClickable(true);
        this.setOnClickListener(this::onBackgroundClick);
        this.arrowImage = findViewById(R.id.belsatro_consent_checkbox_arrow_image);
        this.descriptionText = findViewById(R.id.belsatro_consent_checkbox_description_text);
        this.checkBox = findViewById(R.id.belsatro_consent_checkbox_checkbox);
        this.checkBox.setOnCheckedChangeListener(this::setOnCheckBoxListener);
    }

    private void onBackgroundClick(View view) {
        // A visible arrow means the description can collapse. isHidden is true while the
        // description is visible, so that tap hides it and sets the arrow rotation to 0; the next
        // tap shows it with the arrow at 180.
        if (arrowImage.getVisibility() == VISIBLE) {
            boolean isHidden = descriptionText.getVisibility() == VISIBLE;
            descriptionText.setVisibility(isHidden ? GONE : VISIBLE);
            float rotation = isHidden ? 0 : 180;
            arrowImage.setRotation(rotation);
        } else {
            // A row with no arrow treats a tap anywhere as a checkbox toggle.
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * CheckBox calls this on every change of state, including programmatic setChecked from
     * setConsent and the saved-answer restore, so the listener can fire without user input.
     */
    private void setOnCheckBoxListener(CompoundButton view, boolean isChecked) {
        if (listener != null) {
            listener.onResult(this);
        }
    }

    private void setStyle(BelsatroStyle style) {
        if (style == null) {
            return;
        }

        String primaryColorString = style.getPrimaryColor();
        if (!CTextUtils.isEmpty(primaryColorString)) {
            // The primary color, given as hex, becomes the checkbox button tint.
            int primaryColor = BelsatroUtil.color().hexToColor(primaryColorString);
            this.checkBox.setButtonTintList(ColorStateList.valueOf(primaryColor));
        }

        String modifier = style.getModifier();
        if (!CTextUtils.isEmpty(modifier)) {
            // "fixed" keeps the description shown with no arrow. The uiLocation check runs after
            // it and wins: a modifier of "fixed signup" with uiLocation "profile" hides both. An
            // empty modifier keeps the visibility set in setConsent.
            if (modifier.contains("fixed")) {
                arrowImage.setVisibility(GONE);
                descriptionText.setVisibility(VISIBLE);
            }

            if (uiLocation != null) {
                if (!modifier.contains(uiLocation)) {
                    descriptionText.setVisibility(GONE);
                    arrowImage.setVisibility(GONE);
                }
            }
        }
    }

    private void updateFromSavedConsent(String consentKey) {
        // Snapshot of the record at call time. The query result is applied only if the view still
        // holds the same object, so a later setConsent is not overwritten by an earlier query; a
        // null result, meaning no saved record, keeps the default.
        final BelsatroConsentInterface requestedConsent = this.consentData;
        BelsatroRealmHelper.read(realm -> {
                    BelsatroUserConsentData savedConsent = RealmQueryHelper.findFirstByField(realm, BelsatroUserConsentData.class, "consentKey", consentKey);
                    return savedConsent != null ? savedConsent.isConsent() : null;

                })
                .onResult(isConsented -> {
                    if (isConsented != null && consentData == requestedConsent) {
                        checkBox.setChecked(isConsented);
                    }
                })
                .runTransactionAsync();
    }

    public BelsatroConsentInterface getConsentData() {
        return consentData;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setConsent(BelsatroConsentInterface consentData) {
        this.consentData = consentData;

        // Null clears the text and unchecks the box but leaves the arrow and description
        // visibility as they were.
        if (consentData == null) {
            titleText.setText(null);
            descriptionText.setText(null);
            checkBox.setChecked(false);
            return;
        }

        BelsatroUtil.text(titleText).html(consentData.getTitle());
        String description = consentData.getDescription();
        BelsatroUtil.text(descriptionText).html(description);
        // The arrow, and with it the expand toggle, appears only when there is a description.
        arrowImage.setVisibility(CTextUtils.isEmpty(description) ? GONE : VISIBLE);
        checkBox.setChecked(consentData.isDefaultSelected());
        setStyle(consentData.getStyle());
        // The default choice is applied first and the saved answer replaces it when the async read
        // returns.
        updateFromSavedConsent(consentData.getKey());
    }

    public void setListener(BelsatroResultListener<BelsatroConsentCheckboxView> listener) {
        this.listener = listener;
    }

    public void setUiLocation(String uiLocation) {
        this.uiLocation = uiLocation;
    }
}

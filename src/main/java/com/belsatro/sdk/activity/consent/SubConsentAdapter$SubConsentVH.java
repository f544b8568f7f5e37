/*
 * Binds one sub consent row: a title, a description that can be expanded with an arrow, and a
 * Switch whose value is written by key into the consentValues map of the SubConsentAdapter the row
 * is bound to. setConsent sets the starting state, which is checked and locked for mandatory
 * entries and the default selection otherwise. For optional entries it then reads the user's saved
 * choice in the background and applies it only if the row still shows that key. Tapping the row
 * expands the description when there is one and flips the switch otherwise.
 */
package com.belsatro.sdk.activity.consent;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.jetbrains.annotations.NotNull;

public class SubConsentAdapter$SubConsentVH extends RecyclerView.ViewHolder {
    /**
     * The adapter makes this visible only when a description exists, and onBackgroundClick uses it
     * to choose between expanding and toggling.
     */
    private final ImageView arrowImage;
    private final Switch consentToggle;
    private final TextView titleText;
    private final TextView descriptionText;

    /**
     * The sub consent currently shown. Rows are recycled, so asynchronous results compare their
     * key against this before they are applied.
     */
    @Nullable
    private BelsatroSubConsentData consentData;

    public SubConsentAdapter$SubConsentVH(@NonNull View itemView) {
        super(itemView);
        this.arrowImage = itemView.findViewById(R.id.belsatro_sub_consent_row_arrow);
        this.consentToggle = itemView.findViewById(R.id.belsatro_sub_consent_row_switch);
        // The listener is set once here. setChecked calls made in setConsent fire it whenever they
        // change the state, so those values are recorded as well.
        this.consentToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onConsentToggleChange(buttonView, isChecked));
        this.titleText = itemView.findViewById(R.id.belsatro_sub_consent_row_title);
        this.descriptionText = itemView.findViewById(R.id.belsatro_sub_consent_row_description);
        itemView.setOnClickListener(view -> onBackgroundClick(view));
    }

    ImageView getArrowImage() {
        return arrowImage;
    }

    TextView getTitleText() {
        return titleText;
    }

    TextView getDescriptionText() {
        return descriptionText;
    }

    private void onConsentToggleChange(@NotNull CompoundButton buttonView, boolean isChecked) {
        // Nothing is recorded before a consent is set, or while the holder is not bound to a
        // SubConsentAdapter.
        RecyclerView.Adapter<?> adapter = getBindingAdapter();
        if (this.consentData != null && adapter instanceof SubConsentAdapter) {
            QLog.d("SubConsentAdapter", "onConsentToggleChange() key[%s] isChecked[%s]", consentData.getKey(), isChecked);
            final SubConsentAdapter subConsentAdapter = (SubConsentAdapter) adapter;
            subConsentAdapter.consentValues.put(consentData.getKey(), isChecked);
        }
    }

    /**
     * The user clicked the item background.
     * If the item has a description,
     * show or hide the description.
     * Else do Switch click action.
     */
    private void onBackgroundClick(@NotNull View view) {
        // A row with a description only expands or collapses, so its switch changes only when
        // tapped directly. Without one, a tap flips an enabled switch, which fires the change
        // listener like a direct tap.
        if (arrowImage.getVisibility() == View.VISIBLE) {
            // This has a description, toggle it
            final boolean isVisible = descriptionText.getVisibility() == View.VISIBLE;
            descriptionText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            // A rotation of 180 marks the expanded state and 0 the collapsed one.
            arrowImage.setRotation(isVisible ? 0f : 180f);
        } else if (consentToggle.isEnabled()) {
            // Simulate Switch click
            consentToggle.setChecked(!consentToggle.isChecked());
        }
    }

    private void setConsentToggleStyle(@Nullable final BelsatroStyle style) {
        // Without a primary color, the switch keeps the theme's tints.
        if (style != null && !CTextUtils.isEmpty(style.getPrimaryColor())) {
            // If a primary color is given, apply to toggle
            @ColorInt final int primaryColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            @ColorInt final int redColor = BelsatroSettings.getColor(R.color.belsatro_red);
            @ColorInt final int lightGrayColor = BelsatroSettings.getColor(R.color.belsatro_lightest_gray);

            // ColorStateList uses the first state set that matches, and the empty set matches
            // anything, so the order matters. A mandatory row, which is disabled and checked, gets
            // red rather than the primary color.
            final ColorStateList thumbColor = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_checked}, // Checked
                            new int[]{}, // Unchecked
                    },
                    new int[]{
                            redColor, // Disabled
                            primaryColor, // Checked
                            lightGrayColor, // Unchecked
                    }
            );

            final ColorStateList trackColor = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, // Disabled
                            new int[]{android.R.attr.state_checked}, // Checked
                            new int[]{}, // Unchecked
                    },
                    new int[]{
                            BelsatroUtil.color().getDarkerColor(redColor, .90f), // Disabled
                            BelsatroUtil.color().getDarkerColor(primaryColor, .90f), // Checked
                            BelsatroUtil.color().getDarkerColor(lightGrayColor, .90f), // Unchecked
                    }
            );

            // Override the color
            final Drawable thumbDrawable = this.consentToggle.getThumbDrawable();
            thumbDrawable.setTintList(thumbColor);
            final Drawable trackDrawable = this.consentToggle.getTrackDrawable();
            trackDrawable.setTintList(trackColor);
        }
    }

    /**
     * Update the consent state from existing choices.
     * Run in background.
     *
     * @param consentKey Key to check.
     */
    private void updateFromSavedConsent(@NonNull final String consentKey) {
        // Returns null when no saved record exists, which leaves the default state in place.
        BelsatroRealmHelper.read(realm -> {
            BelsatroUserConsentData consentData = RealmQueryHelper.findFirstByField(realm,
                    BelsatroUserConsentData.class, "consentKey", consentKey);
            if (consentData == null) {
                // No record
                return null;
            }
            return consentData.isConsent();
        }).onResult(result -> {
            // The result is dropped if the holder has since been rebound to another key.
            if (result != null && this.consentData != null && consentKey.equals(this.consentData.getKey())) {
                // Update the row state
                consentToggle.setChecked(Boolean.TRUE.equals(result));
            }
        }).runTransactionAsync();
    }

    public void setConsent(@Nullable final BelsatroSubConsentData orgConsentData) {
        this.consentData = orgConsentData;
        if (consentData == null) {
            return;
        }

        // Mandatory rows are checked and disabled. They skip the saved-choice lookup, so no saved
        // value can uncheck them.
        if (consentData.isMandatory()) {
            // Mandatory consents must be accepted
            consentToggle.setChecked(true);
            consentToggle.setEnabled(false);
        } else {
            boolean defaultConsent = consentData.isDefaultSelected();
            consentToggle.setChecked(defaultConsent);
            consentToggle.setEnabled(true);
        }
        setConsentToggleStyle(consentData.getStyle());
        if (!consentData.isMandatory()) {
            updateFromSavedConsent(consentData.getKey());
        }
    }
}

/*
 * Describes a BelsatroRatingBar to accessibility services as its current rating out of a fixed
 * maximum. Each time node info is built, the node is made checkable and focusable and given that
 * rating text. announceRatingUpdate speaks the rating on demand. On accessibility focus an
 * instruction is announced unless the delegate is marked as advance rating.
 */
package com.belsatro.sdk.service.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

public class BelsatroRatingBarAccessibility extends BelsatroAccessibilityDelegate {
    public static String TAG = "RatingBarAccessibility";
    private final BelsatroRatingBar ratingBar;
    /**
     * Fixed upper bound passed as the second format argument; it is not read from the rating bar.
     */
    private final double maxRating = 5.0;
    private boolean isAdvanceRating;

    public BelsatroRatingBarAccessibility(View host) {
        super(host);
        // The host must be a BelsatroRatingBar. Otherwise this throws ClassCastException after
        // super has already registered the delegate.
        this.ratingBar = (BelsatroRatingBar) host;
    }

    /**
     * Reads the rating at call time, so call it after the bar's value has changed.
     */
    public BelsatroRatingBarAccessibility announceRatingUpdate() {

        String accessibilityContent = BelsatroSettings.getString(R.string.belsatro_accessibility_contest_rating_update_content, ratingBar.getCurrentRating(), maxRating);
        announceForAccessibility(accessibilityContent);
        return this;
    }

    public BelsatroRatingBarAccessibility isAdvanceRating(boolean isAdvanceRating) {
        this.isAdvanceRating = isAdvanceRating;

        return this;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(view, info);

        // These values are set after super on every node-info pass, so the rating text replaces
        // any description the host has.
        info.setCheckable(true);
        info.setFocusable(true);
        String contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_contest_initial_rating_content, ratingBar.getCurrentRating(), maxRating);
        info.setContentDescription(contentDescription);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);

        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            // Advance rating mode suppresses the instruction, but the focus event itself is still
            // sent by super.
            if (!isAdvanceRating) {
                String announcement = BelsatroSettings.getString(R.string.belsatro_accessibility_contest_rating_instruction_content);
                announceForAccessibility(announcement);
            }
        }
    }
}

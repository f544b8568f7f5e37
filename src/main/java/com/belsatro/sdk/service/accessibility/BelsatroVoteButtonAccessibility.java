/*
 * Adds spoken vote-state feedback to a vote button. hasVoted stores the state text as additional
 * content for the description, while updateVote speaks it at once without touching the stored
 * content. On accessibility focus an instruction string is announced after the event is sent.
 */
package com.belsatro.sdk.service.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class BelsatroVoteButtonAccessibility extends BelsatroAccessibilityDelegate {
    public static String TAG = "BelsatroVoteButtonAccessibility";

    public BelsatroVoteButtonAccessibility(View view) {
        super(view);
    }

    /**
     * Appends the vote state text as additional content, shown only after the next
     * setContentDescription call. Each call appends it again.
     */
    public void hasVoted(boolean hasVoted) {
        String accessibilityContent;
        if (hasVoted) {
            accessibilityContent = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content);
        } else {
            accessibilityContent = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_not_vote_content);
        }

        setAdditionalContent(accessibilityContent);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);

        // The instruction is announced on every accessibility focus, whatever the vote state.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {

            String announcement = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_instruction_content);
            announceForAccessibility(announcement);
        }
    }

    /**
     * Speaks the state immediately; unlike hasVoted it does not change the stored content or the
     * description.
     */
    public void updateVote(boolean hasVote) {
        String accessibilityContent;
        if (hasVote) {
            accessibilityContent = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content);
        } else {
            accessibilityContent = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_not_vote_content);
        }

        announceForAccessibility(accessibilityContent);
    }
}

/*
 * Lets a bottom-sheet host toggle between expanded and collapsed through an accessibility click,
 * announcing the new state each time. The BottomSheetBehavior must be supplied through
 * bottomSheetBehavior; until then the click is consumed but does nothing. When the host gains
 * accessibility focus, an instruction string is announced after the normal event is sent.
 */
package com.belsatro.sdk.service.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BelsatroBottomSheetAccessibility extends BelsatroAccessibilityDelegate {
    public static String TAG = "BottomSheetAccessibility";
    private BottomSheetBehavior bottomSheetBehavior;

    public BelsatroBottomSheetAccessibility(View host) {
        super(host);
    }

    private void doActionClickAction() {
        if (bottomSheetBehavior == null) {
            return;
        }

        // Every state other than expanded, collapsed or hidden included, leads to expanding.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            String message = BelsatroSettings.getString(R.string.belsatro_accessibility_bottom_sheet_collapsed);
            announceForAccessibility(message);
        } else {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            String message = BelsatroSettings.getString(R.string.belsatro_accessibility_bottom_sheet_expended);
            announceForAccessibility(message);
        }
    }

    public void bottomSheetBehavior(BottomSheetBehavior<FrameLayout> bottomSheetBehavior) {
        this.bottomSheetBehavior = bottomSheetBehavior;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat node) {
        super.onInitializeAccessibilityNodeInfo(host, node);
        // Adds the click action to the node so accessibility services list it for the host.
        node.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, "click"));
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {

            doActionClickAction();
            // Returns true even with no behavior set, so super never handles a click on this host.
            return true;
        }

        return super.performAccessibilityAction(host, action, args);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);

        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {

            String announcement = BelsatroSettings.getString(R.string.belsatro_accessibility_button_instruction);
            announceForAccessibility(announcement);
        }
    }
}

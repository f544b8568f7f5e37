/*
 * Wraps a View as its AccessibilityDelegateCompat and exposes fluent setters that write straight
 * to the host view: focusability, importance, content description and tag. The constructor
 * registers the delegate on the view, so creating one replaces any delegate already set there. Two
 * lists held here shape later behavior: additional content strings are appended whenever a content
 * description is set, and listed event types are left unpopulated. The class name reported in node
 * info can be overridden, and clickable hosts are otherwise reported as buttons.
 */
package com.belsatro.sdk.service.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import androidx.annotation.IntDef;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.util.CTextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BelsatroAccessibilityDelegate extends AccessibilityDelegateCompat {
    public static final String TAG = "BelsatroAccessibilityDelegate";
    protected final View host;
    /**
     * Extra strings appended to every later content description; they are only added, never
     * cleared, so they must be added before setContentDescription to be heard.
     */
    protected final List<String> contents = new ArrayList<>();
    /**
     * Event types whose population is skipped in onPopulateAccessibilityEvent; duplicates are
     * allowed and harmless.
     */
    protected final List<Integer> disableEvent = new ArrayList<>();
    private String className;

    public BelsatroAccessibilityDelegate(View view) {
        host = view;
        ViewCompat.setAccessibilityDelegate(host, this);
    }

    /**
     * Example: description "Play" with contents ["2 OF 5"] gives "Play . 2 OF 5".
     */
    private String addAdditionalContent(String contentDescription) {

        if (contents.isEmpty()) {

            return contentDescription;
        }

        StringBuilder builder = new StringBuilder(contentDescription);
        for (String additionalContent : contents) {
            builder.append(" . ");
            builder.append(additionalContent);
        }

        return builder.toString();
    }

    /**
     * An explicit className always wins; with none set, a clickable host is reported as a Button,
     * and otherwise the class set by super stays.
     */
    private void updateClassName(AccessibilityNodeInfoCompat node) {

        if (host.isClickable() && CTextUtils.isEmpty(className)) {
            node.setClassName(Button.class.getName());
        }

        if (!CTextUtils.isEmpty(className)) {
            node.setClassName(className);
        }
    }

    public BelsatroAccessibilityDelegate announceForAccessibility(String announcement) {
        host.announceForAccessibility(announcement);
        return this;
    }

    public BelsatroAccessibilityDelegate disableAccessibility() {
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return this;
    }

    public BelsatroAccessibilityDelegate disableEvent(int eventType) {
        disableEvent.add(eventType);
        return this;
    }

    public View getHost() {
        return host;
    }

    /**
     * Check if talk back is enabled
     *
     * @return true if enabled else false
     */
    public boolean isTalkBackEnabled() {

        // A null manager is treated as no spoken feedback.
        AccessibilityManager accessibilityManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) {
            return false;
        }

        // Any enabled service with spoken feedback counts, not just one specific screen reader.
        boolean isTalkBackEnabled = !accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();

        return isTalkBackEnabled;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        updateClassName(info);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        // A matching event type returns before super runs, so that event is sent without the
        // host's text or description.
        if (!disableEvent.isEmpty()) {
            for (Integer eventId : disableEvent) {
                if (eventId == event.getEventType()) {
                    return;
                }
            }
        }

        super.onPopulateAccessibilityEvent(host, event);
    }

    public void sendAccessibilityEvent(int eventType) {
        host.sendAccessibilityEvent(eventType);
    }

    /**
     * A null info changes nothing and still returns this for chaining.
     */
    public BelsatroAccessibilityDelegate setAccessibilityData(BelsatroAccessibilityData info) {

        if (info == null) {
            return this;
        }

        String contentDescription = info.getDescription();
        boolean isFocusable = info.isFocusable();
        // An empty description becomes null, which setContentDescription ignores, so the host
        // keeps its previous description.
        setContentDescription(CTextUtils.isEmpty(contentDescription) ? null : contentDescription);
        // Only a null description together with no focus marks the view unimportant; an empty
        // description with no focus still gets YES.
        if (contentDescription == null && !isFocusable) {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        setFocusable(isFocusable);

        return this;
    }

    /**
     * Empty or null content is ignored, so it never adds a stray separator.
     */
    public void setAdditionalContent(String content) {

        if (CTextUtils.isEmpty(content)) {
            return;
        }

        contents.add(content);
    }

    public BelsatroAccessibilityDelegate setClassName(String className) {
        this.className = className;

        return this;
    }

    /**
     * Example: position 2 and itemCount 5 append "2 OF 5", heard only after the next
     * setContentDescription.
     */
    public BelsatroAccessibilityDelegate setCollectionPositionData(int position, int itemCount) {
        setAdditionalContent(position + " OF " + itemCount);
        return this;
    }

    /**
     * An empty or null value leaves the host's current description in place instead of clearing
     * it.
     */
    public BelsatroAccessibilityDelegate setContentDescription(String contentDescription) {

        if (CTextUtils.isEmpty(contentDescription)) {
            return this;
        }

        contentDescription = addAdditionalContent(contentDescription);
        host.setContentDescription(contentDescription);

        return this;
    }

    public BelsatroAccessibilityDelegate setFocusable(boolean focusable) {
        host.setFocusable(focusable);

        return this;
    }

    /**
     * The id is stored as the view tag, replacing any tag already set; empty ids are ignored.
     */
    public void setId(String id) {
        if (CTextUtils.isEmpty(id)) {
            return;
        }

        host.setTag(id);
    }

    public BelsatroAccessibilityDelegate setImportantForAccessibility(@AccessibilityImportant int important) {
        host.setImportantForAccessibility(important);

        return this;
    }

    /**
     * Lint-only constraint limiting setImportantForAccessibility to the four View importance
     * constants.
     */
    @IntDef({View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, View.IMPORTANT_FOR_ACCESSIBILITY_YES, View.IMPORTANT_FOR_ACCESSIBILITY_NO, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessibilityImportant {
    }
}

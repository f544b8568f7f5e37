/*
 * Configures contest views in one of two modes chosen by setContentForParticipant: a contest
 * screen described from the contest type, or a participant described by its own text. The setters
 * only store state, so they must run before setAccessibilityData(null) builds the description.
 * Non-null data takes the base path instead. setAccessibilityData returns null on every path, so
 * it cannot be chained. On accessibility focus the delegate announces the voted state and, for
 * ordering contests, an instruction.
 */
package com.belsatro.sdk.service.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.List;

public class BelsatroContestAccessibility extends BelsatroAccessibilityDelegate {
    private String participantDescription;
    private String contestType;
    private boolean isParticipantHasVoted;
    private boolean isParticipant;

    public BelsatroContestAccessibility(View view) {
        super(view);
    }

    private void createContentForContest() {
        // contestType fills the format argument; it stays null unless setContestType got a
        // non-null value.
        String contentDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_default_contest_screen_content, contestType);
        setFocusAndDescription(contentDescription);
    }

    private void createContentForParticipant() {

        // Without participant text only focusability is turned off; importance and any earlier
        // description are left unchanged.
        if (participantDescription == null) {
            setFocusable(false);
            return;
        }

        setFocusAndDescription(participantDescription);
    }

    /**
     * setContentDescription also appends any additional content added before this call.
     */
    private void setFocusAndDescription(String content) {
        setFocusable(true);
        setContentDescription(content);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public BelsatroContestAccessibility isVoted(boolean participantHasVoted) {
        isParticipantHasVoted = participantHasVoted;

        return this;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        super.sendAccessibilityEvent(eventType);
    }

    @Override
    public BelsatroAccessibilityDelegate setAccessibilityData(BelsatroAccessibilityData info) {
        if (info != null) {
            super.setAccessibilityData(info);
            return null;
        }

        // For a non-participant with no data, the contest screen content is set.
        if (isParticipant) {
            createContentForParticipant();
            return null;
        }

        createContentForContest();
        return null;
    }

    /**
     * Empty entries are skipped by the base method; a null list throws NullPointerException.
     */
    public BelsatroContestAccessibility setAdditionalContent(List<String> contents) {
        for (String content : contents) {
            super.setAdditionalContent(content);
        }

        return this;
    }

    public BelsatroContestAccessibility setContentForParticipant(boolean isForParticipant) {
        this.isParticipant = isForParticipant;

        return this;
    }

    /**
     * A null type is ignored, so an earlier value stays in place.
     */
    public BelsatroContestAccessibility setContestType(String contestType) {
        if (contestType == null) {
            return this;
        }

        this.contestType = contestType;

        return this;
    }

    public BelsatroContestAccessibility setParticipantContent(String contentDescription) {
        this.participantDescription = contentDescription;

        return this;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);

        // Both announcements can happen on one focus event, the voted one first.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {

            if (isParticipantHasVoted) {
                String announcement = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content);
                announceForAccessibility(announcement);
            }

            if ("ordering".equals(contestType)) {
                String annoucenment = BelsatroSettings.getString(R.string.belsatro_accessibility_contest_ordering_instruction);
                announceForAccessibility(annoucenment);
            }
        }
    }
}

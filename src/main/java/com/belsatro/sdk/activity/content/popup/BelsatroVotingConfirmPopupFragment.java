/*
 * A confirmation popup for a contest vote, built on ContestPopupFragment's views and fields. When
 * votingConfirmData is set, updateContent lets the parent bind first, then replaces the title,
 * description, style and buttons with values from the data and binds them again. Confirming
 * submits a vote for participant through BelsatroVoteService, notifies resultListener and closes
 * unless keepPopupOpen is set. Cancelling closes the popup and notifies dismissListener.
 */
package com.belsatro.sdk.activity.content.popup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingConfirmData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroVotingConfirmPopupFragment extends ContestPopupFragment {

    public BelsatroPopUpVotingConfirmData votingConfirmData;
    public boolean keepPopupOpen = false;

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle bundle) {
        // The parent binds first, so the values assigned below overwrite what it set.
        super.updateContent(activity, bundle);
        if (votingConfirmData != null) {
            this.title = votingConfirmData.getTitle();
            this.description = votingConfirmData.getDescription();
            styleEngine = BelsatroUtil.style(votingConfirmData.getStyle());
            this.container.setBackgroundColor(styleEngine.getBackgroundColor(Color.WHITE));

            BelsatroAccessibilityData accInfo = styleEngine.getAccessibility();
            BelsatroUtil.accessibility(container).setAccessibilityData(accInfo);

            // The data's positive button goes into closeButton and its negative one into
            // extraButtonData; this must happen before bindPopupContent and setupPositiveButton
            // run.
            this.closeButton = votingConfirmData.getPositiveButton();
            this.extraButtonData = votingConfirmData.getNegativeButton();
            this.articleKey = votingConfirmData.getArticleKey();

            positiveButton.setVisibility(View.VISIBLE);
            bindPopupContent();
            setupPositiveButton();

            // When the data has no negative button, one titled with the localized cancel string is
            // supplied, so a way to back out always exists.
            if (extraButtonData == null) {
                BelsatroButtonData cancelButton = new BelsatroButtonData();
                cancelButton.setTitle(BelsatroSettings.getString(R.string.belsatro_cancel));
                extraButtonData = cancelButton;
            }
            negativeButton.bind(extraButtonData, "button_negative");
            // The padding and radius are removed from the negative button.
            negativeButton.card.setPadding(0, 0, 0, 0);
            negativeButton.setRadius(0);

            // Traversal links between the content, the negative button and the positive button are
            // set only while TalkBack is enabled.
            if (BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled()) {
                contentHolder.setAccessibilityTraversalAfter(negativeButton.getId());
                negativeButton.setAccessibilityTraversalAfter(contentHolder.getId());
                positiveButton.setAccessibilityTraversalAfter(negativeButton.getId());
                contentHolder.setAccessibilityTraversalBefore(negativeButton.getId());
                negativeButton.setAccessibilityTraversalBefore(positiveButton.getId());
                positiveButton.setAccessibilityTraversalBefore(contentHolder.getId());
            }

        }
    }

    @Override
    public final void onPositiveClick(View view) {
        // Without a participant, a confirm tap does nothing and the popup stays open.
        if (participant != null) {
            BelsatroVoteService.getInstance().setVote(participant.getContestKey(),
                    participant.getKey(), null, null, true);
            if (resultListener != null) {
                resultListener.onResult(true);
            }

            // With keepPopupOpen set, the popup stays visible after the vote is submitted.
            if(!keepPopupOpen)
                closePopup();
        }
    }

    @Override
    public final void onNegativeClick(View view) {
        // The popup closes before the dismiss listener is told, and the listener always receives
        // true.
        closePopup();
        if (dismissListener != null) {
            dismissListener.onResult(true);
        }
    }
}

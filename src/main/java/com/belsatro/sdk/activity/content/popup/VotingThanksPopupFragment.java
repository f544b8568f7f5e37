/*
 * Contest popup that thanks the user for voting. It takes its texts, style, optional article key
 * and close button from a voting-thanks data object. Only the positive button is shown, and it
 * closes the popup and reports true to the result listener.
 */
package com.belsatro.sdk.activity.content.popup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class VotingThanksPopupFragment extends ContestPopupFragment {
    // Members
    public BelsatroPopUpVotingThanksData votingThanks;
    
    // Methods
    @Override
    public final void updateContent(@NonNull final BelsatroScreenActivity activity, @NonNull final Bundle arguments) {
        // The base focus request runs first. If votingThanks is null nothing else is bound and the
        // popup keeps its layout defaults.
        super.updateContent(activity, arguments);
    
        if (votingThanks != null) {
            title = votingThanks.getTitle();
            description = votingThanks.getDescription();
            
            // This must be assigned before bindPopupContent, which needs styleEngine to build the
            // title and description views.
            styleEngine = BelsatroUtil.style(votingThanks.getStyle());
        
            // Container
            container.setBackgroundColor(styleEngine.getBackgroundColor(Color.WHITE));
            BelsatroAccessibilityData accessibility = styleEngine.getAccessibility();
            BelsatroUtil.accessibility(container).setAccessibilityData(accessibility);
            
            // May be null, and then setupPositiveButton builds the default OK button.
            closeButton = votingThanks.getCloseButton();
            
            this.articleKey = this.votingThanks.getArticleKey();
        
            bindPopupContent();
        
            // Setup button
            setupPositiveButton();
        
            this.negativeButton.setVisibility(View.GONE);
            this.positiveButton.setVisibility(View.VISIBLE);
    
            // Checks TalkBack again here instead of reading the cached flag, then links the
            // content holder and the positive button in the accessibility traversal order.
            if(BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled()){
                // Update accessibility traversal between content and button
                contentHolder.setAccessibilityTraversalAfter(positiveButton.getId());
                positiveButton.setAccessibilityTraversalAfter(contentHolder.getId());
                contentHolder.setAccessibilityTraversalBefore(positiveButton.getId());
                positiveButton.setAccessibilityTraversalBefore(contentHolder.getId());
            }
        }
    }
    
    @Override
    public final void onPositiveClick(View view) {
        // Closes the popup first, then reports true to the result listener if one is set.
        closePopup();
        if(resultListener != null) {
            resultListener.onResult(true);
        }
    }
}

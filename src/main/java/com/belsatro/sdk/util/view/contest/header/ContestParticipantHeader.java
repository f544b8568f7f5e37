/*
 * A vertical layout built in code: a frame for a header view supplied by the caller, with a
 * ContestTabHeader below it. Its methods pass tab visibility, colors and selection on to the tab
 * row, and turn the row's selected index into yes/no answers about which tab is active. Only one
 * custom header is held at a time.
 */
package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Header of the participant list: the contest's own header view above the grid / results / swipe
 * tabs.
 */
public class ContestParticipantHeader extends LinearLayout {

    private final FrameLayout customHeaderLayout;
    private final ContestTabHeader tabHeader;

    public ContestParticipantHeader(Context context) {
        this(context, null);
    }

    public ContestParticipantHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Sets its own layout params, full width and wrapped height; a parent that adds it with
        // other params replaces these.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        customHeaderLayout = new FrameLayout(context);
        addView(customHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabHeader = new ContestTabHeader(context);
        addView(tabHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTabHeaderSelectionListener(ContestTabHeader.SelectionListener selectionListener) {
        tabHeader.setSelectionListener(selectionListener);
    }

    public void setCustomHeader(View header) {
        // Removing first keeps at most one custom header; null just clears the frame.
        customHeaderLayout.removeAllViews();
        if (header != null) customHeaderLayout.addView(header);
    }

    public void setTabColors(int selectedColor, int unselectedColor) {
        tabHeader.setTabColors(selectedColor, unselectedColor);
    }

    public void showGrid(boolean show) {
        // Hiding the selected tab moves the selection to the first shown tab without calling the
        // selection listener.
        tabHeader.setTabShown(ContestTabHeader.TAB_GRID, show);
    }

    public void showResults(boolean show) {
        tabHeader.setTabShown(ContestTabHeader.TAB_RESULTS, show);
    }

    public void showSwipe(boolean show) {
        tabHeader.setTabShown(ContestTabHeader.TAB_SWIPE, show);
    }

    public boolean isGridSelected() {
        return tabHeader.getSelected() == ContestTabHeader.TAB_GRID;
    }

    public boolean isResultsSelected() {
        return tabHeader.getSelected() == ContestTabHeader.TAB_RESULTS;
    }

    public boolean isSwipeSelected() {
        return tabHeader.getSelected() == ContestTabHeader.TAB_SWIPE;
    }

    /**
     * The list shows participants on the grid and results tabs, not while swiping.
     */
    public boolean isShowingParticipants() {
        return !isSwipeSelected();
    }

    /**
     * Switches between the grid and the results, without telling the selection listener.
     */
    public void toggleResults() {
        // When neither grid nor results is selected, this asks for results; select ignores the
        // request if the results tab is hidden.
        tabHeader.select(isResultsSelected() ? ContestTabHeader.TAB_GRID : ContestTabHeader.TAB_RESULTS, false);
    }

    public void update() {
        tabHeader.update();
    }
}

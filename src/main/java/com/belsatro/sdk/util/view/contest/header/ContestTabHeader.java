/*
 * A horizontal row of three equal-width text tabs built in code, where shown[] says which tabs are
 * visible and selected holds the active index. Every change to visibility, selection or colors
 * ends in update(), which repaints all three tabs and hides the whole row when fewer than two are
 * visible. A tap selects its tab and notifies the listener; selection from code can skip the
 * notify.
 */
package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Row of tabs: grid (0), results (1) and swipe (2). A hidden tab can't stay selected; the row
 * hides itself when fewer than two tabs are shown.
 */
public class ContestTabHeader extends LinearLayout {

    public static final int TAB_GRID = 0;
    public static final int TAB_RESULTS = 1;
    public static final int TAB_SWIPE = 2;

    public interface SelectionListener {
        void onTabSelected(int selectedIndex);
    }

    private final TextView[] tabs = new TextView[3];
    /**
     * Only the grid tab is shown at first, so the row starts hidden.
     */
    private final boolean[] shown = {true, false, false};
    private int selected = TAB_GRID;
    private int selectedColor = Color.BLACK;
    private int unselectedColor = Color.GRAY;
    private SelectionListener selectionListener;

    public ContestTabHeader(Context context) {
        this(context, null);
    }

    public ContestTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] titles = {R.string.belsatro_contest_tab_grid, R.string.belsatro_contest_tab_results, R.string.belsatro_contest_tab_swipe};
        int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one);
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(BelsatroSettings.getString(titles[i]));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> select(index, true));
            // Width 0 with weight 1 splits the row equally among the visible tabs; GONE tabs take
            // no share.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabs[i] = tab;
        }
        update();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setTabShown(int tab, boolean show) {
        // The tab value is used directly as an array index, so values outside 0 to 2 throw.
        shown[tab] = show;
        // When the selected tab was just hidden, selection moves to the lowest shown index; if no
        // tab is shown, it stays where it was.
        if (!shown[selected]) {
            for (int i = 0; i < shown.length; i++) {
                if (shown[i]) {
                    selected = i;
                    break;
                }
            }
        }
        update();
    }

    public void setTabColors(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        update();
    }

    /**
     * Selects a shown tab; only a user's tap tells the listener.
     */
    public void select(int tab, boolean notify) {
        // Hidden tabs and the tab already selected are ignored, so the listener never hears of a
        // repeated tap.
        if (!shown[tab] || tab == selected) return;
        selected = tab;
        update();
        if (notify && selectionListener != null) selectionListener.onTabSelected(tab);
    }

    public int getSelected() {
        return selected;
    }

    public void update() {
        int shownCount = 0;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(shown[i] ? VISIBLE : GONE);
            tabs[i].setTextColor(i == selected ? selectedColor : unselectedColor);
            tabs[i].setSelected(i == selected);
            if (shown[i]) shownCount++;
        }
        // For example, grid and results shown gives a count of 2 and a visible row; grid alone
        // hides the row, though grid stays selected.
        setVisibility(shownCount > 1 ? VISIBLE : GONE);
    }
}

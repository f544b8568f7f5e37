/*
 * When setFilterEnabled(false) is set, enoughToFilter always returns true and performFiltering
 * does nothing, so the popup lists the adapter's items exactly as given; with the flag on, both
 * defer to the parent class.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Auto-complete field whose own filtering can be turned off, so the adapter's list (already
 * filtered elsewhere) shows as it is and at any text length.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
    /**
     * Starts as true, so the widget behaves like a plain auto-complete field until this is turned
     * off.
     */
    private boolean filterEnabled = true;

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    @Override
    public boolean enoughToFilter() {
        return !filterEnabled || super.enoughToFilter();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (filterEnabled) {
            super.performFiltering(text, keyCode);
        }
    }
}

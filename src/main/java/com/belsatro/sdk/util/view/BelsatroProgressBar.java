/*
 * A ProgressBar whose one- and two-argument constructors default to the platform's horizontal
 * style; the three-argument constructor passes the given style attribute unchanged, so passing 0
 * there drops that default.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar (its default style).
 */
public class BelsatroProgressBar extends ProgressBar {

    public BelsatroProgressBar(Context context) {
        this(context, null);
    }

    public BelsatroProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public BelsatroProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

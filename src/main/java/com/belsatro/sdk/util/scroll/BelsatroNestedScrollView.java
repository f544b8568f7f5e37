/*
 * A NestedScrollView subclass with the three standard view constructors, so it can be built in
 * code or inflated from XML. It adds no behaviour.
 */
package com.belsatro.sdk.util.scroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class BelsatroNestedScrollView extends NestedScrollView {

    public BelsatroNestedScrollView(Context context) {
        super(context);
    }

    public BelsatroNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

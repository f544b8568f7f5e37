/*
 * Builds in code a vertical layout with 16 dp padding holding a bold title, a description and a
 * bold end-aligned action text, and adds it to a BelsatroCardView. Each setter sets its text and
 * hides its view when the text is null or empty, so unset parts take no space. The action text
 * carries no listener of its own.
 */
package com.belsatro.sdk.util.view.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroCardView;

/**
 * Card with a bold title over a description, for small in-screen notices.
 */
public class BelsatroPopupCardView extends BelsatroCardView {
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView buttonView;

    public BelsatroPopupCardView(Context context) {
        this(context, null);
    }

    public BelsatroPopupCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The same 16 dp is used for the layout padding and for the gap above the action text.
        int padding = BelsatroUtil.view().dpToPx(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionView = new TextView(context);
        layout.addView(titleView);
        layout.addView(descriptionView);
        buttonView = new TextView(context);
        buttonView.setTypeface(Typeface.DEFAULT_BOLD);
        buttonView.setGravity(Gravity.END);
        // Only top padding, separating the action text from the description.
        buttonView.setPadding(0, padding, 0, 0);
        // Hidden until setButtonText receives a non-empty text.
        buttonView.setVisibility(GONE);
        layout.addView(buttonView);
        addView(layout);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }

    /**
     * Text of the card's action; a click on the card is the action.
     */
    public void setButtonText(String text) {
        buttonView.setText(text);
        buttonView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}

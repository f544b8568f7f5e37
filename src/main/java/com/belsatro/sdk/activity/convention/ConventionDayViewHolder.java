/*
 * Shows one convention day as a tappable list row with a title, a top line and a bottom line,
 * styled from the day's own style layered over a parent style. When the day leaves a text empty,
 * bind fills it from the day's start and end times. The click listener is set up once in the
 * constructor but reads the day and listener fields at tap time, so each bind decides what a tap
 * reports. The selection strip starts invisible, and nothing here makes it visible.
 */
package com.belsatro.sdk.activity.convention;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

public final class ConventionDayViewHolder extends RecyclerView.ViewHolder {
    public BelsatroConventionDayData day;
    public BelsatroResultListener<BelsatroConventionDayData> listener;
    /**
     * One engine per holder, reused on every bind; bind resets its style with setStyle before
     * reading fonts, sizes and colours.
     */
    public final StyleUtilEngine styleEngine = BelsatroUtil.style();
    public final TextView titleText, topText, bottomText;
    public final LinearLayout container;
    public final View selectedView;

    public ConventionDayViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.day_title_text);
        container = itemView.findViewById(R.id.day_container);
        bottomText = itemView.findViewById(R.id.day_bottom_text);
        topText = itemView.findViewById(R.id.day_top_text);
        selectedView = itemView.findViewById(R.id.day_title_selected_view);
        // Starts hidden; bind only colours it and never changes its visibility.
        selectedView.setVisibility(View.INVISIBLE);
        // A tap before any bind, or after a bind with a null listener, does nothing.
        itemView.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onResult(day);
            }
        });
    }

    /**
     * day must not be null, since its getters are called straight away; parentStyle and listener
     * are passed on as given.
     */
    public final void bind(BelsatroConventionDayData day, BelsatroStyle parentStyle, BelsatroResultListener<BelsatroConventionDayData> listener) {
        this.day = day;
        this.listener = listener;
        String title = day.getTitle();
        String topText = day.getTopText();
        String bottomText = day.getBottomText();

        // A null or empty title becomes the weekday of the start time, as formatted by
        // formatDayOfWeek.
        if (title == null || title.isEmpty()) title = BelsatroUtil.time().formatDayOfWeek(day.getStart());
        titleText.setText(title);

        // Without a bottom text the row shows the clock-time range: a day starting at 09:00 and
        // ending at 18:00 reads "09:00 - 18:00", in whatever form formatClockTime produces.
        if (bottomText == null || bottomText.isEmpty()) bottomText = BelsatroUtil.time().formatClockTime(day.getStart()) + " - " + BelsatroUtil.time().formatClockTime(day.getEnd());
        this.bottomText.setText(bottomText);

        // A missing top text falls back to the start date.
        if (topText == null || topText.isEmpty()) topText = BelsatroUtil.time().formatDate(day.getStart());
        this.topText.setText(topText);

        // The day's style is the primary one, with the parent style added at index 0 as its
        // parent.
        styleEngine.setStyle(day.getStyle()).addParentStyle(0, parentStyle);

        // Get fonts
        final String fontKeyMedium = styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

        // Get sizes
        final int fontSizeNormal = styleEngine.getTextSize(15);

        // Get colors
        final int primaryColor = styleEngine.getTextColor();
        final int bgColor = styleEngine.getBackgroundColor();
        // The accent colour for the selection strip is taken from the secondary colour, with the
        // primary text colour passed in.
        final int colorAccentColor = styleEngine.getSecondaryColor(primaryColor);

        // Set fonts
        if (fontKeyMedium != null && !fontKeyMedium.isEmpty()) BelsatroFontUtil.getInstance().setGroupFont(itemView, fontKeyMedium);

        // Set styles
        BelsatroUtil.text().setViewGroupTextColor(itemView, primaryColor, false, null);
        // 15 sp was passed to getTextSize above; the result is turned into pixels here, and only
        // the title gets this size.
        BelsatroUtil.text(titleText).setTextSizePx(BelsatroUtil.text().spToPx(fontSizeNormal));
        BelsatroUtil.view(container).setBackgroundColor(bgColor);
        BelsatroUtil.view(selectedView).setBackgroundColor(colorAccentColor);
        // The ripple and the accessibility data come from the same combined style.
        BelsatroUtil.view(itemView).setupRippleForeground(styleEngine.getStyle());
        final BelsatroAccessibilityData accessibilityData = styleEngine.getAccessibility();
        BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibilityData);
    }

}

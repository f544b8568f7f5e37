/*
 * Binds one convention time slot into a RecyclerView row. bindContent fills colors, font, texts,
 * image, favourite state and accessibility from the slot and its style. layoutForDay also sizes
 * the row as a horizontal timebox measured from a day's start time. Clicks reach onTimeSlotClick
 * either through a dedicated click view or through a touch listener on the whole row that is
 * limited to the content frame. Favourite changes are passed on to resultListener and, while
 * highlighting is on, fade non-favourite rows to 0.4 alpha. timeSlot starts null, so clicks do
 * nothing until bind or bindContent has run.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeSlotViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set by the first direct alpha assignment in onFavouriteStatusChanged; after that, later
     * changes animate from the current alpha instead of jumping to it.
     */
    public boolean alphaApplied = false;
    /**
     * While false, favourite changes leave the row's alpha untouched; it is changed through
     * setHighlighted.
     */
    public boolean highlighted = false;

    public final TextView titleText;
    public final TextView bottomText;
    public final TextView descriptionText;
    public final ImageView imageView;
    public final BelsatroFavouriteView favouriteView;
    public final View clickView;
    public final View contentFrame;

    /**
     * Last slot passed to bindContent, possibly null; onTimeSlotClick returns early while it is
     * null.
     */
    public BelsatroTimeSlotData timeSlot;
    public BelsatroResultListener resultListener;
    /**
     * Pixel offset and width along the timeline, assigned only in layoutForDay.
     */
    public int leftOffset = 0;
    public int slotWidth = 0;
    /**
     * True when the bound slot has navigation data or a non-empty article key; the whole-row touch
     * listener ignores touches while it is false.
     */
    public boolean hasAction = false;
    /**
     * Read only for the order_venue ordering, to put the weekday before the time text.
     */
    public boolean showWeekday = false;

    /**
     * Added at index 0 as parent of the slot's style when text color, font, ripple and
     * accessibility are resolved.
     */
    public BelsatroStyle parentStyle;


    public TimeSlotViewHolder(@NonNull View itemView) {
        super(itemView);
        // Created before the views are looked up, but only invoked after construction, so
        // contentFrame is already assigned when it runs.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // only touches inside the content frame of a slot with an action count as clicks
                int contentWidth = TimeSlotViewHolder.this.contentFrame.getWidth();
                int motionEventX = (int) motionEvent.getX();

                // Compares the touch x, in itemView coordinates, with the frame width; with a 300
                // px frame, a touch at x=320 returns false and the event is left for other
                // handling.
                boolean isClickInsideContent = motionEventX < contentWidth;
                if (!isClickInsideContent || !hasAction) {
                    return false;
                }
                // The listener also returns true for DOWN and MOVE, which consumes the whole
                // gesture so that the UP event arrives here.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    onTimeSlotClick(view);
                }
                return true;
            }
        };
        contentFrame = itemView.findViewById(R.id.time_slot_content_frame);
        titleText = itemView.findViewById(R.id.time_slot_title_text);
        bottomText = itemView.findViewById(R.id.time_slot_bottom_text);
        descriptionText = itemView.findViewById(R.id.time_slot_description_text);
        imageView = itemView.findViewById(R.id.time_slot_image);
        favouriteView = itemView.findViewById(R.id.time_slot_favourite_image);
        favouriteView.setOnStatusChangedListener(this::onFavouriteStatusChanged);

        clickView = itemView.findViewById(R.id.time_slot_click_view);
        if (clickView != null) {
            clickView.setOnClickListener(this::onTimeSlotClick);
        } else {
            itemView.setOnTouchListener(touchListener); // otherwise set listener to whole view
        }
    }

    public final void onTimeSlotClick(View view) {
        if (timeSlot == null) return;
        BelsatroNavigationData navigationData = timeSlot.getNavigation();
        String articleKey = timeSlot.getArticleKey();
        if (navigationData != null) {
            new OnBelsatroContentClick()
                    .setData(navigationData)
                    .onClick(view);
        } else if (!CTextUtils.isEmpty(articleKey)) {
            String url = "belsatro://article/" + articleKey;
            OnBelsatroContentClick.internalUrl(url).openContent();
        } else if (BelsatroSettings.getBoolean(R.bool.belsatro_convention_no_content_info_enabled)) {
            String message = BelsatroSettings.getString(R.string.belsatro_convention_no_content);
            // view may be null, in which case the app context from settings shows the toast.
            Context context = view != null
                    ? view.getContext()
                    : BelsatroSettings.getContext();
            Toast.makeText(context, message, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Binds without venue or order, then turns the slot's start time of day and its duration into
     * a pixel offset and width on the day's timeline.
     */
    public final void layoutForDay(BelsatroConventionDayData day, BelsatroTimeSlotData slot) {
        bindContent(slot, null, null);

        long timeSlotMillis = slot.getEnd().getTime() - slot.getStart().getTime();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(slot.getStart());

        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(day.getStart());
        // Only the hour and minute of each date are used, so a slot on a later calendar date is
        // placed by its time of day alone.
        long minutesDay = dayCal.get(Calendar.MINUTE)
                + TimeUnit.HOURS.toMinutes(dayCal.get(Calendar.HOUR_OF_DAY));

        long minutesStart = startCal.get(Calendar.MINUTE)
                + TimeUnit.HOURS.toMinutes(startCal.get(Calendar.HOUR_OF_DAY));

        // A day starting at 08:00 gives 480; a slot at 02:00 gives 120, so diff is -360, which
        // becomes 1080, i.e. 18 hours after the day's start.
        int diffMin = ((int) minutesStart) - ((int) minutesDay);
        if (diffMin < 0) { // starts before the day's start time, so place the timebox on the next day
            diffMin = 1440 + diffMin; // +  1440 min = + 24 h
        }

        // set timebox layout
        leftOffset = diffMin * BelsatroConventionView.PX_PER_MINUTE + BelsatroConventionView.CURRENT_TIME_LINE_WIDTH;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeSlotMillis);
        slotWidth = (int) (minutes * BelsatroConventionView.PX_PER_MINUTE) - BelsatroConventionView.CURRENT_TIME_LINE_WIDTH;
        BelsatroUtil.view(itemView).setViewWidth(slotWidth);

        // Text never gets wider than the scroll offset less 8 dp, nor wider than the slot itself.
        int maxScrollItemParentWidth = BelsatroConventionView.TIMELINE_SCROLL_OFFSET - BelsatroUtil.view().dpToPx(8f);
        int maxWidth = Math.min(maxScrollItemParentWidth, slotWidth);

        titleText.setMaxWidth(maxWidth);
        descriptionText.setMaxWidth(maxWidth);
        // The bottom text is kept 26 dp narrower than the other two texts.
        bottomText.setMaxWidth(maxWidth - BelsatroUtil.view().dpToPx(26f));

        // Slots shorter than 29 minutes hide any image that bindContent showed.
        if (minutes < 29) {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores slot even when null, so binding null clears the click target, then returns before any
     * view is touched.
     */
    public final void bindContent(final BelsatroTimeSlotData slot, final BelsatroVenueData venue, final String order) {
        timeSlot = slot;
        if (timeSlot == null) return;

        final BelsatroStyle style = slot.getStyle();

        StyleUtilEngine styleUtil = BelsatroUtil.style(style)
                .addParentStyle(0, this.parentStyle);

        int defaultBgColor = BelsatroSettings.getColor(R.color.belsatro_gray_f7);
        int bgColor = defaultBgColor;

        // The background falls back to the gray setting; the text color starts as the contrast
        // color of that background and the style may override it.
        if (style != null && style.getBgColor() != null) {
            bgColor = BelsatroUtil.color().hexToColor(style.getBgColor());
        }
        int textColor = BelsatroUtil.color().getContrastColor(bgColor);
        textColor = styleUtil.getTextColor(textColor);

        // set font
        String fontKey = styleUtil.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
        if (fontKey != null && !fontKey.isEmpty()) {
            BelsatroFontUtil.getInstance().setGroupFont(itemView, fontKey);
        }

        // set background drawable
        BelsatroUtil.view(itemView)
                .setBackgroundColor(bgColor)
                .setupRippleForeground(styleUtil.getStyle());

        // set title text and image color
        String title = slot.getTitle();
        BelsatroUtil.text(titleText).textColor(textColor).html(title);
        BelsatroUtil.image(favouriteView).changeIconTint(textColor);

        // set bottom text and description (which can contain venue name)
        String timeText = slot.getTimeText();
        // Without explicit time text, builds "start - end" from the two formatted clock times.
        if (CTextUtils.isEmpty(timeText)) {
            String startTime = BelsatroUtil.time().formatClockTime(slot.getStart());
            String endTime = BelsatroUtil.time().formatClockTime(slot.getEnd());
            timeText = startTime + " - " + endTime;
        }

        String secondaryText = null;
        if (venue != null) {
            secondaryText = BelsatroUtil.text().boldText(venue.getTitle());
        }

        // The venue name survives only for order_time. order_venue puts the weekday before the
        // time, or just a space when showWeekday is false. Any other order, null included, drops
        // the venue.
        if (!"order_time".equals(order)) {
            if ("order_venue".equals(order)) {
                String dayOfWeek = showWeekday ? BelsatroUtil.time().formatDayOfWeek(slot.getStart()) : "";
                timeText = dayOfWeek + " " + timeText;
            }
            secondaryText = null;
        }

        // This local shadows the field. With no description, the time goes into the description
        // view and the bottom text keeps the venue or null. Otherwise the time moves to the bottom
        // text, ahead of the venue when there is one.
        String descriptionText = slot.getDescription();
        if (CTextUtils.isEmpty(descriptionText)) {
            descriptionText = timeText;
        } else if (!CTextUtils.isEmpty(secondaryText)) {
            secondaryText = timeText + " " + secondaryText;
        } else {
            secondaryText = timeText;
        }

        BelsatroUtil.text(bottomText).textColor(textColor).html(secondaryText);
        BelsatroUtil.text(this.descriptionText).textColor(textColor).html(descriptionText);

        if (slot.getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            slot.getImageChooser().to(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // set content click as transparent or ripple color
        if (timeSlot != null) {
            BelsatroNavigationData navigationData = timeSlot.getNavigation();
            String articleKey = timeSlot.getArticleKey();

            // hasAction drives both the ripple background of clickView and whether the whole-row
            // touch listener accepts touches.
            hasAction = navigationData != null || !CTextUtils.isEmpty(articleKey);
            if (clickView != null) {
                if (hasAction) {
                    clickView.setBackgroundResource(R.drawable.transparent_button_black);
                } else {
                    clickView.setBackgroundResource(R.color.belsatro_transparent);
                }
            }
            BelsatroTimeSlotData currentSlot = timeSlot;
            if (currentSlot == null) {
                favouriteView.type = null;
                favouriteView.key = null;
                favouriteView.loadFavouriteState();
            } else {
                favouriteView.type = "timeslot";
                favouriteView.key = currentSlot.getKey();
                favouriteView.loadFavouriteState();
            }
        }

        favouriteView.type = "timeslot";
        favouriteView.key = slot.getKey();
        favouriteView.loadFavouriteState();

        // set up accessibility data for screen readers
        BelsatroAccessibilityData accessibilityData = styleUtil.getAccessibility();
        if (accessibilityData != null) {
            BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibilityData);
        } else {
            // Without accessibility data from the style, the description reads title, description,
            // a localized label and the time text, joined by " . ".
            StringBuilder builder = new StringBuilder();
            builder.append(slot.getTitle());
            builder.append(" . ");
            builder.append(slot.getDescription());
            builder.append(" . ");
            builder.append(BelsatroSettings.getString(R.string.belsatro_accessibility_convention_timeslot_content));
            builder.append(timeText);
            BelsatroUtil.accessibility(itemView).setContentDescription(builder.toString());
        }
    }

    /**
     * The listener is notified on every change, whether or not highlighting is on.
     */
    public final void onFavouriteStatusChanged(Boolean isFavourite) {
        if (resultListener != null) {
            resultListener.onResult(isFavourite);
        }

        // fade non-favourite items while highlighting is on
        if (!highlighted) {
            return;
        } else if (isFavourite == null) {
            itemView.setAlpha(1f);
            return;
        }

        itemView.clearAnimation();
        // The first call sets alpha directly and marks alphaApplied; later calls animate over 300
        // ms from the current alpha.
        if (alphaApplied) {
            float currentAlpha = itemView.getAlpha();
            float endAlpha = isFavourite ? 1f : 0.4f;
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(itemView,
                    PropertyValuesHolder.ofFloat("alpha", currentAlpha, endAlpha));
            animator.setDuration(300); // 0.3 second
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            float alpha = isFavourite ? 1f : 0.4f;
            itemView.setAlpha(alpha);
            alphaApplied = true;
        }
    }

    /**
     * Turning highlighting on re-applies the current favourite state at once; turning it off fades
     * back to full opacity only if the row was dimmed.
     */
    public final void setHighlighted(boolean highlightViews) {
        highlighted = highlightViews;

        // manually trigger alpha set
        if (highlightViews) {
            onFavouriteStatusChanged(favouriteView.favourite);
        } else {
            float currentAlpha = itemView.getAlpha();
            if (currentAlpha < 0.99f) { // float is not exactly 1 always, use this to confirm if alpha is set
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(itemView,
                        PropertyValuesHolder.ofFloat("alpha", currentAlpha, 1f));
                animator.setDuration(300); // 0.3 second
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }
        }
    }

    /**
     * After bindContent, always shows the image view. It uses the placeholder and clears the image
     * service tag when there is no image, then dims rows whose end time has passed.
     */
    public final void bind(BelsatroTimeSlotData slot, BelsatroVenueData venue, String order) {
        bindContent(slot, venue, order);
        if (slot != null) {
            imageView.setVisibility(View.VISIBLE);
            if (slot.getImage() == null) {
                BelsatroImageService.clearTag(imageView);
                imageView.setImageResource(R.drawable.belsatro_convention_timeslot_placeholder);
            } else {
                slot.getImageChooser().to(imageView);
            }

            Date now = BelsatroUtil.time().getDateNow();
            Date end = slot.getEnd();

            // Cancels any running alpha animation so it cannot overwrite the alpha set next.
            itemView.clearAnimation();
            itemView.setAlpha(now.after(end) ? 0.4f : 1f);
            itemView.requestLayout();
        }
    }
}

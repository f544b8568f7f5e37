/*
 * Handles touches on a time slot row: the row shows as pressed only when its holder has an action,
 * a press that moves no more than 20 px in x or y is treated as a tap on the slot, and every event
 * is also passed to the parent view.
 */
package com.belsatro.sdk.activity.convention;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling for a time slot row: shows the pressed state and treats a short move as a click.
 */
class TimeSlotTouchListener implements View.OnTouchListener {

    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
     */
    private float startX, startY;
    final TimeSlotViewHolder holder;

    public TimeSlotTouchListener(TimeSlotViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (holder.hasAction) v.setPressed(true);
                startX = event.getX();
                startY = event.getY();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (holder.hasAction) {
                    v.setPressed(false);
                }
                break;
            }

            // The last case, so having no break does not matter.
            case MotionEvent.ACTION_UP:
                if (holder.hasAction) v.setPressed(false);
                float endX = event.getX();
                float endY = event.getY();
                // A tap calls the holder's click handler whether or not hasAction is set; only the
                // pressed state depends on it.
                if (isClick(startX, endX, startY, endY)) {
                    holder.onTimeSlotClick(v);
                }
        }

        ((View) v.getParent()).onTouchEvent(event);
        // Every event, whatever its action, has already been passed to the parent's onTouchEvent
        // so the parent can still react to it; returning true keeps this view receiving the rest
        // of the gesture.
        return true;
    }

    /**
     * A move counts as a click when neither axis moved more than 20 px: from (0, 0) to (15, 20) is
     * a click, and from (0, 0) to (0, 21) is not.
     */
    private boolean isClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        return !(differenceX > 20.0F || differenceY > 20.0F);
    }
}

/*
 * Shows the convention notification settings: a checkbox storing whether notifications are on, a
 * number picker from 0 to 60 storing the time before a notification, and a card previewing the
 * next upcoming favourited time slot. Both controls write to preferences at once. setConvention
 * loads the stored values into the controls and looks up the next slot, and so do checkbox changes
 * and updateEnabledState. loadNextTimeslot queries Realm in the background, copying the slot and
 * its venue out of Realm, and hands the result to showNextTimeslot. That method fades the card out
 * and back in when a different slot replaces one already shown. The venue field is written by the
 * background read and read when the card is bound.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class ConventionNotificationSettingsView extends FrameLayout {
    public CheckBox enableCheckbox;
    public NumberPicker timePicker;
    public TextView nextTimeslotTitle;
    public CardView nextTimeslotCard;

    public LinearLayout settingsLayout;
    /**
     * Binds the preview card; its result listener is onEnabledResult.
     */
    public TimeSlotViewHolder timeSlotHolder;
    public BelsatroConventionData convention;
    /**
     * Only overwritten when the found slot has a venue that exists, so a slot without one is shown
     * with the previous venue.
     */
    public BelsatroVenueData venue;

    public ConventionNotificationSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Nothing happens without a convention, with an empty convention key, or when notifications
     * are stored as off (the default is on).
     */
    public final void loadNextTimeslot() {
        if (convention == null) return;
        final String conventionKey = convention.getKey();
        if (CTextUtils.isEmpty(conventionKey)) return;
        if (!BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", true)) return;

        // The lambda runs against a background Realm; whatever it returns, a detached slot or
        // null, goes to showNextTimeslot.
        BelsatroRealmHelper.read(backgroundRealm -> {
                    RealmQuery<BelsatroTimeSlotData> timeSlotQuery = backgroundRealm.where(BelsatroTimeSlotData.class);
                    timeSlotQuery.equalTo("conventionKey", conventionKey);

                    // Every favourite in the database is collected, not only those of this
                    // convention; the convention filter comes from the query itself.
                    RealmResults<BelsatroFavouriteData> favDatas = backgroundRealm.where(BelsatroFavouriteData.class).findAll();
                    final String[] favOrder = new String[favDatas.size()];
                    BelsatroFavouriteData favData;
                    for (int i = 0; i < favDatas.size(); i++) {
                        favData = favDatas.get(i);
                        // A null entry leaves its slot in the array as null.
                        if (favData != null) favOrder[i] = favData.getKey();
                    }

                    // Picks the earliest slot of this convention that starts after now and whose
                    // own key or article key is a favourite. For example, with favourite keys {A,
                    // C} and future slots A at 14:00, B at 10:00 and C at 16:00, findFirst returns
                    // A.
                    timeSlotQuery.greaterThan("start", BelsatroUtil.time().getDateNow()).beginGroup().in("key", favOrder).or().in("articleKey", favOrder).endGroup().sort("start", Sort.ASCENDING);
                    BelsatroTimeSlotData timeslotData = timeSlotQuery.findFirst();

                    // Load venue data to show venue name
                    if (timeslotData != null) {
                        String venueID = timeslotData.getVenueID();
                        if (!CTextUtils.isEmpty(venueID)) {
                            BelsatroVenueData venueData = RealmQueryHelper.findFirstByField(backgroundRealm, BelsatroVenueData.class, "id", venueID);
                            // copyFromRealm gives an unmanaged copy, so the venue can be used on
                            // the UI thread after the background Realm is closed.
                            if (venueData != null)
                                ConventionNotificationSettingsView.this.venue = backgroundRealm.copyFromRealm(venueData);
                        }

                        // The slot is also copied out of Realm for the same reason before it is
                        // returned.
                        return backgroundRealm.copyFromRealm(timeslotData);
                    }

                    return null;
                })
                .onResult(this::showNextTimeslot).runTransactionAsync();
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.belsatro_convention_notification_settings_layout, this, true);

        settingsLayout = findViewById(R.id.convention_notification_settings_layout);
        timePicker = findViewById(R.id.convention_view_notification_number_picker);
        timePicker.setMinValue(0);
        // The stored picker value must stay in 0 to 60 for setValue to show it as it is.
        timePicker.setMaxValue(60);
        timePicker.setOnValueChangedListener(this::onTimeValueChange);

        nextTimeslotTitle = findViewById(R.id.convention_notification_settings_next_timeslot_title);
        timeSlotHolder = new TimeSlotViewHolder(findViewById(R.id.convention_notification_settings_next_timeslot_layout));
        // Lets the preview row report a Boolean back to this view.
        timeSlotHolder.resultListener = (BelsatroResultListener<Boolean>) this::onEnabledResult;
        nextTimeslotCard = findViewById(R.id.convention_notification_settings_next_timeslot_card);

        enableCheckbox = findViewById(R.id.convention_notification_settings_enable_checkbox);
        enableCheckbox.setOnCheckedChangeListener(this::onNotificationCheckedChange);
    }

    /**
     * Also runs when setConvention's setChecked changes the checkbox, so a restored value is
     * written back and the slot is loaded once more.
     */
    public final void onNotificationCheckedChange(CompoundButton compoundButton, boolean enabled) {
        QLog.d("C-ConNotiSettings", "onNotificationCheckedChange: %s", enabled);
        BelsatroSettings.preferences().storeBoolean("is_convention_notification_enabled", enabled);
        timePicker.setEnabled(enabled);
        if (enabled) {
            // Show the next timeslot to user if there is one
            loadNextTimeslot();
        } else {
            nextTimeslotTitle.setVisibility(View.GONE);
            nextTimeslotCard.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the picker and the next-timeslot card in line with the checkbox, as a change of it does.
     */
    public final void updateEnabledState() {
        // Unlike the checkbox listener, this does not write the preference; it only updates the
        // picker and the card.
        boolean enabled = enableCheckbox.isChecked();
        timePicker.setEnabled(enabled);
        if (enabled) {
            loadNextTimeslot();
        } else {
            nextTimeslotTitle.setVisibility(View.GONE);
            nextTimeslotCard.setVisibility(View.GONE);
        }
    }

    public final void onTimeValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        QLog.d("C-ConNotiSettings", "onTimeValueChange: %s", newVal);
        // Stored under the same key that setConvention reads back, with 15 as its default.
        BelsatroSettings.preferences().storeInt("time_before_convention_notification", newVal);
    }

    public final void animateCardIn(BelsatroTimeSlotData timeslot) {
        // The card is bound first, while it is faded out, so the new content appears as it fades
        // in.
        timeSlotHolder.bind(timeslot, venue, "order_time");

        // The fade starts from the card's current alpha, so a card that is only partly faded still
        // ends at full opacity.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", nextTimeslotCard.getAlpha(), 1f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(nextTimeslotCard, alpha);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(300L);
        objectAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener removes itself once the animation ends.
                objectAnimator.removeListener(this);
            }
        });
        objectAnimator.start();
    }

    public final void onEnabledResult(Boolean result) {
        // Only an explicit false goes on; null and true are ignored.
        if (result == null || result) return;
        // Turns layout changes back on, after setConvention switched them off, so showing or
        // hiding the card animates.
        settingsLayout.setLayoutTransition(new LayoutTransition());
        loadNextTimeslot();
    }

    /**
     * Receives the result of the background read; null hides both the title and the card.
     */
    public final void showNextTimeslot(BelsatroTimeSlotData timeslot) {
        if (timeslot != null) {
            QLog.d("C-ConNotiSettings", "next timeslot: %s", BelsatroUtil.time().formatDateAndTime(timeslot.getStart()));
        } else {
            QLog.w("C-ConNotiSettings", "No future timeslot");
        }

        if (timeslot != null) {
            String nextText = BelsatroSettings.getString(R.string.belsatro_convention_notification_next_notification) + " " + BelsatroUtil.time().formatDayOfWeek(timeslot.getStart()) + " " + BelsatroUtil.time().formatDate(timeslot.getStart());
            nextTimeslotTitle.setText(nextText);
            // convention was non-null when the load started, since loadNextTimeslot returns early
            // otherwise.
            timeSlotHolder.parentStyle = convention.getStyle();

            // The fade runs only when the card is not GONE and shows no slot yet, or shows a slot
            // with a different key. A GONE card, for example after notifications were turned off
            // and on again, is bound and shown directly, and so is the same slot loaded again.
            if (nextTimeslotCard.getVisibility() != View.GONE && (timeSlotHolder.timeSlot == null || !timeslot.getKey().equals(timeSlotHolder.timeSlot.getKey()))) {
                Runnable callback = () -> ConventionNotificationSettingsView.this.animateCardIn(timeslot);
                // Fades out from the current alpha to 0; its end listener then starts
                // animateCardIn, so out and in run one after the other.
                PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", nextTimeslotCard.getAlpha(), 0f);
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(nextTimeslotCard, alpha);
                objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                objectAnimator.setDuration(300L);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            objectAnimator.removeListener(this);
                            if (callback != null) {
                                callback.run();
                            }
                        }
                });
                objectAnimator.start();
            } else {
                // The card is bound without animation before both views are made visible.
                timeSlotHolder.bind(timeslot, venue, "order_time");
                nextTimeslotTitle.setVisibility(View.VISIBLE);
                nextTimeslotCard.setVisibility(View.VISIBLE);
            }
        } else {
            nextTimeslotTitle.setVisibility(View.GONE);
            nextTimeslotCard.setVisibility(View.GONE);
        }
    }

    /**
     * The stored values are loaded before the controls are set; notifications default to on and
     * the time value to 15.
     */
    public void setConvention(BelsatroConventionData convention) {
        this.convention = convention;
        int daysBefore = BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15);
        boolean enabled = BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", true);

        // Disable animations while loading values
        if (settingsLayout != null) settingsLayout.setLayoutTransition(null);

        // The checks allow for controls that were not found in the layout.
        if (timePicker != null) timePicker.setValue(daysBefore);
        if (enableCheckbox != null) enableCheckbox.setChecked(enabled);

        // Runs even if setChecked above already started a load through the checkbox listener.
        loadNextTimeslot();
    }
}

/*
 * Adapter for the convention time-slot list, built on AdvancedAbstractAdapter, which passes each
 * row's object to onBindRowHolder. Each row is a TimeSlotViewHolder inflated from the time-slot
 * layout. Binding gives the holder the shared style, the venue found in venueMap by the slot's
 * venue ID, and the current order key and search flag, which the list view sets before rows are
 * bound.
 */
package com.belsatro.sdk.activity.convention;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class ConventionTimeSlotAdapter extends AdvancedAbstractAdapter {
    public final ArrayList timeSlots = new ArrayList<BelsatroTimeSlotData>();
    /**
     * Venues in timeline order; the venue list order groups by them.
     */
    public final ArrayList<BelsatroVenueData> venues = new ArrayList<>();
    /**
     * Keyed by venue ID; an unknown or null ID gives null, and the row is then bound with no
     * venue.
     */
    public final HashMap<String, BelsatroVenueData> venueMap = new HashMap<>();
    public BelsatroStyle style;
    /**
     * Null until the list view's setOrder sets it; it is passed to each bind as it is.
     */
    public String orderKey;
    public boolean searching = false;

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_time_slot_list_layout, parent, false);
        return new TimeSlotViewHolder(view);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object object) {
        TimeSlotViewHolder timeSlotViewHolder = (TimeSlotViewHolder) holder;
        BelsatroTimeSlotData timeSlotData = (BelsatroTimeSlotData) object;
        // The weekday is shown only in search results, where slots are not under their own day
        // header; the flag is set even when the row object is null.
        timeSlotViewHolder.showWeekday = searching;
        // A null row object leaves the holder with whatever it showed before.
        if (timeSlotData != null) {
            timeSlotViewHolder.parentStyle = style;
            String venueKey = timeSlotData.getVenueID();
            BelsatroVenueData venueData = venueMap.get(venueKey);
            timeSlotViewHolder.bind(timeSlotData, venueData, orderKey);
        }
    }
}

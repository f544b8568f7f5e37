/*
 * Holds the views of one venue row. The venue image, text and click area come from a separately
 * supplied card view. The time slot lane and the venue title come from the row itself, and the
 * title starts hidden.
 */
package com.belsatro.sdk.activity.convention;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public final class VenueViewHolder extends RecyclerView.ViewHolder {

    /**
     * Style engine created once per holder with no style passed in.
     */
    public final StyleUtilEngine styleEngine = BelsatroUtil.style();
    public final View cardView;
    public final ImageView venueImage;
    public final TextView venueText;

    public final View venueClickView;
    public final ViewGroup timeSlotsLane;
    public final TextView venueTitle;

    /**
     * cardView may lie outside itemView, so the venue image, text and click view are looked up in
     * it rather than in itemView.
     */
    public VenueViewHolder(@NonNull View itemView, View cardView) {
        super(itemView);

        this.cardView = cardView;
        this.venueImage = cardView.findViewById(R.id.convention_view_left_venue_image);
        this.venueText = cardView.findViewById(R.id.convention_view_left_venue_text);
        this.venueClickView = cardView.findViewById(R.id.convention_view_left_venue_click_view);
        this.timeSlotsLane = itemView.findViewById(R.id.venue_timeslots_lane);
        this.venueTitle = itemView.findViewById(R.id.venue_title_text);
        this.venueTitle.setVisibility(View.GONE);
    }
}

package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;

import media.ParticipantMediaAdapter;

/**
 * Builds one participant row: an image pager driven by `ParticipantMediaAdapter` and a thumbnail
 * list driven by `AltImageListAdapter`, linked in both directions. Choosing a thumbnail jumps the
 * pager to that thumbnail's position. `SingleParticipantPageCallback` selects the thumbnail for
 * the page the pager settles on. Both adapters are filled later by
 * `SingleParticipantAdapter.bindParticipant`.
 */
public final class SingleParticipantVH extends RecyclerView.ViewHolder {

    public final ParticipantMediaAdapter mainAdapter;
    public final ViewPager2 imagePager;
    public final RecyclerView altRecycler;
    public final AltImageListAdapter altAdapter;

    public SingleParticipantVH(@NonNull View itemView) {
        super(itemView);

        this.imagePager = itemView.findViewById(R.id.single_vote_fragment_participant_image_view_pager);
        this.mainAdapter = new ParticipantMediaAdapter();
        // `ViewPagerOrientationPageChangeCallback` is attached before this row's own page callback
        // is registered.
        ViewPagerOrientationPageChangeCallback.attach(imagePager);

        SingleParticipantPageCallback listener = new SingleParticipantPageCallback(this);
        imagePager.unregisterOnPageChangeCallback(listener);
        imagePager.registerOnPageChangeCallback(listener);

        imagePager.setAdapter(this.mainAdapter);
        // Keeps up to 3 pages on each side of the current one alive, so nearby media stays loaded
        // while swiping.
        imagePager.setOffscreenPageLimit(3);

        this.altAdapter = new AltImageListAdapter();
        // Maps the selected id back to its position in the thumbnail list and shows that pager
        // page without animation; the listener always returns true.
        this.altAdapter.setSelectListener((isMultiselect, id) -> {
            this.imagePager.setCurrentItem(this.altAdapter.getItemPosition(this.altAdapter.getAdapterItemForID(id)), false);
            return true;
        });

        this.altRecycler = itemView.findViewById(R.id.single_vote_fragment_alt_image_recycler);
        // A default `LinearLayoutManager`, which lays the thumbnails out vertically.
        this.altRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        this.altRecycler.setAdapter(this.altAdapter);
    }
}

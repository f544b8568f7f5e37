package com.belsatro.sdk.activity.contest.vote.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubParticipant;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

/**
 * Binds participant rows, each holding a media pager and a thumbnail list. Both are filled in the
 * same order: the main image first, then each alt image that exists. That keeps a thumbnail's
 * position equal to its pager page. `controlsVisible` is shared by all rows. It is updated from
 * `toggleListener` when media is tapped, and it decides whether the thumbnail list shows.
 */
public final class SingleParticipantAdapter extends AdvancedAbstractAdapter {

    /**
     * Told when the media is tapped; returns whether the controls are now shown.
     */
    public interface ToggleControlsListener {
        boolean onImageTouch();
    }

    @Nullable
    public SingleParticipantAdapter.ToggleControlsListener toggleListener;

    /**
     * Last answer from `toggleListener.onImageTouch()`; applied to every row bound afterwards.
     */
    public boolean controlsVisible;

    public SingleParticipantAdapter() {

    }

    public void bindParticipant(@NonNull SingleParticipantVH holder, @Nullable BelsatroParticipantData participant) {
        holder.altRecycler.setVisibility(this.controlsVisible ? View.VISIBLE : View.GONE);
        // The tap handler is installed before the null check, so tapping still toggles the
        // thumbnail list for a row bound with no participant.
        holder.mainAdapter.onImageClickListener = view -> {
            if (toggleListener != null) {
                this.controlsVisible = toggleListener.onImageTouch();
                holder.altRecycler.setVisibility(this.controlsVisible ? View.VISIBLE : View.GONE);
            }
        };

        if (participant == null) return;

        // Both adapters are cleared before refilling, because holders are reused across
        // participants.
        holder.mainAdapter.clear();
        holder.mainAdapter.video = participant.getVideo();

        holder.altAdapter.clear();

        BelsatroImageData image = participant.getImage();
        if (image != null) {
            holder.mainAdapter.add(image.getImageKey(), image);
            holder.altAdapter.add(image.getImageKey(), image);
        }

        // With alts present, the thumbnail list is shown whatever `controlsVisible` says. The
        // entry with item id 0 is then selected, which moves the pager through the holder's select
        // listener.
        if (!participant.getAlts().isEmpty()) {
            holder.altRecycler.setVisibility(View.VISIBLE);

            for (BelsatroSubParticipant alt : participant.getAlts()) {
                BelsatroImageData altImage = alt.getImage();
                // Alts without an image are skipped in both adapters, so page and thumbnail
                // positions stay aligned.
                if (altImage == null) continue;

                holder.mainAdapter.add(altImage.getImageKey(), altImage);
                holder.altAdapter.add(altImage.getImageKey(), altImage);
            }

            holder.altAdapter.onItemSelected(true, holder.altAdapter.getItemId(0));
            holder.altAdapter.notifyDataSetChanged();
        } else {
            holder.altRecycler.setVisibility(View.GONE);
            holder.altAdapter.clear();
        }

        holder.altAdapter.notifyDataSetChanged();
        holder.mainAdapter.notifyDataSetChanged();

        //SETUP ACCESSIBILITY
        StyleUtilEngine styleEngine = BelsatroUtil.style(participant.getStyle());
        BelsatroUtil.accessibility(holder.imagePager).setAccessibilityData(styleEngine.getAccessibility());
    }

    @Override
    public void onBindRowHolder(
            @NonNull RecyclerView.ViewHolder holder, int position, @Nullable Object item
    ) {
        BelsatroParticipantData participant = (BelsatroParticipantData) item;
        SingleParticipantVH singleHolder = (SingleParticipantVH) holder;
        this.bindParticipant(singleHolder, participant);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View layout = inflater.inflate(
                R.layout.single_vote_fragment,
                parent,
                false
        );

        return new SingleParticipantVH(layout);
    }
}

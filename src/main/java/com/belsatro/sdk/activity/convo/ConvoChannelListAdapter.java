/*
 * Binds stored chat channels to channel list rows. onCreateHolder inflates the row layout, and
 * onBindRowHolder casts the holder and item and passes them to bindChannelRow.
 */
package com.belsatro.sdk.activity.convo;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public final class ConvoChannelListAdapter extends AdvancedAbstractAdapter {
    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int rowType) {
        return new ConvoChannelListAdapter$ConvoChannelListVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_convo_channel_list_fragment_row, parent, false));
    }


    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, Object rowItem) {
        bindChannelRow((ConvoChannelListAdapter$ConvoChannelListVH)holder, (ConvoChannelData) rowItem);
    }

    public final void bindChannelRow(@NonNull ConvoChannelListAdapter$ConvoChannelListVH holder, ConvoChannelData channel) {
        // A null item leaves the row untouched. Otherwise the channel title is shown as HTML.
        if (channel == null) return;
        BelsatroUtil.text(holder.title).html(channel.getTitle());
        // A click reports true as the first flag and the holder's item id rather than its
        // position. The fragment's listener then looks the channel up by that id.
        holder.itemView.setOnClickListener(view -> onItemSelected(true, holder.getItemId()));
    }
}

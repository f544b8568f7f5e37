/*
 * Row holder for the channel list. It looks up the title and latest-message text views once, when
 * the row view is inflated, so binding reuses them instead of searching the row again.
 */
package com.belsatro.sdk.activity.convo;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;

class ConvoChannelListAdapter$ConvoChannelListVH extends RecyclerView.ViewHolder {
    TextView title;
    TextView latestMessage;

    public ConvoChannelListAdapter$ConvoChannelListVH(@NonNull View view) {
        super(view);
        this.title = view.findViewById(R.id.convo_channel_list_row_title);
        this.latestMessage = view.findViewById(R.id.convo_channel_list_row_latest_message);
    }
}

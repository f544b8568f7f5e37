/*
 * Shows the channels of one convo and hands the picked one back to whoever opened the list.
 * onCreate asks the server for the user's channels under the convo key found in the arguments.
 * When that request ends, onAfterRequest asks for a refresh, and updateContent reads the stored
 * channels of the same key and rebuilds the adapter. A row click goes through the adapter's select
 * listener to resultListener.
 */
package com.belsatro.sdk.activity.convo;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.web.request.convo.FetchMyConvoChannels;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Lists the stored chat channels of the convo whose key it is given and passes the channel the
 * user picks to resultListener.
 */
public class ConvoChannelListFragment extends BelsatroContentFragment {

    public RecyclerView channelRecycler;
    /**
     * The adapter is created with the fragment, so it exists before the layout does and before the
     * fetch started in onCreate can finish.
     */
    public final ConvoChannelListAdapter adapter = new ConvoChannelListAdapter();
    public BelsatroResultListener<ConvoChannelData> resultListener;
    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_channel_list_fragment;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing arguments bundle gives a null convo key, which is still sent with the request.
        new FetchMyConvoChannels((args != null) ? args.getString(ConvoFragment.intent_convo_key) : null)
                .setOnAfterRequestListener(this::onAfterRequest).runRequest();
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        channelRecycler = findViewById(R.id.convo_channel_list_recycler_view);
        channelRecycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
        channelRecycler.setAdapter(adapter);

        adapter.setSelectListener((isLongClick, position) -> {
            if (resultListener != null) {
                // The value named position is the row holder's item id, so the channel is found by
                // id.
                ConvoChannelData selection = (ConvoChannelData) adapter.getItemForID(position);

                // Pass selected channel
                resultListener.onResult(selection);
            }
            return false;
        });
    }

    /**
     * The fetched channels are stored by the request; the list is read again from the store.
     */
    public final void onAfterRequest(boolean success) {
        // This runs whether or not the fetch succeeded, so already stored channels still show
        // after a failed request.
        updateContent();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity parent, @NonNull Bundle settings) {
        Bundle args = getArguments();
        BelsatroRealmHelper.transaction(realm ->{
            // Only channels with this convo key are read, sorted by updated in Realm's default
            // ascending order. copyFromRealm detaches them so the callback can use them after the
            // transaction closes.
            return realm.copyFromRealm(realm.where(ConvoChannelData.class).equalTo("convoKey", (args != null) ? args.getString(ConvoFragment.intent_convo_key) : null).sort("updated").findAll());
        }).onResult(convoData -> {
            // The list is rebuilt from scratch, so a channel gone from the store also leaves the
            // list. A null result leaves the list empty.
            adapter.clear();
            if (convoData != null) {
                for (ConvoChannelData c : convoData) {
                    adapter.add(c.getKey(), c);
                }
            }
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
        }).runTransactionAsync();
    }
}

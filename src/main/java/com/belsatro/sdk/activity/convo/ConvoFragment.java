/*
 * Hosts the chat screen of one convo and switches between its channels. Once the layout exists, it
 * enters the loading phase and adds two toolbar buttons. updateContent loads the convo through the
 * SDK, and onConvoLoaded goes on only when the convo and its settings exist, calling loadChannel
 * to open the most recently updated stored channel. showChatFragment pushes a chat fragment for a
 * channel, or for no channel, and remembers it in conversationFragment. The list button opens
 * ConvoChannelListFragment, whose pick comes back to showChatFragment; the delete button may
 * delete the shown channel on the server and then opens the list.
 */
package com.belsatro.sdk.activity.convo;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.convo.DeleteConvoChannel;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

import io.realm.RealmResults;
import io.realm.Sort;

public class ConvoFragment extends BelsatroContentFragment implements OnBackListener {
    /**
     * Argument key for the convo key. Every child fragment gets it copied from this fragment's
     * arguments.
     */
    public static final String intent_convo_key = "intent_convo_key";
    /**
     * Argument key for the channel key of the chat to open. It is set only when showChatFragment
     * receives a channel.
     */
    public static final String intent_chat_key = "intent_chat_key";
    /**
     * The chat fragment last pushed by showChatFragment, or null after the delete button is used.
     */
    public ConvoSingleChannelFragment conversationFragment;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        startLoadingPhase();
        setupTopButtons();
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    public final void loadChannel() {
        BelsatroRealmHelper.read(realm -> {
            Bundle args = getArguments();
            // Sorting by updated in descending order puts the most recently updated channel at
            // index 0.
            RealmResults<ConvoChannelData> channelList = realm.where(ConvoChannelData.class).equalTo("convoKey", (args != null) ? args.getString(intent_convo_key) : null).sort("updated", Sort.DESCENDING).findAll();
            // copyFromRealm detaches the results so the callback can read them after the Realm
            // closes.
            return (channelList != null) ? realm.copyFromRealm(channelList) : channelList;
        }).onResult(convoChannelData -> {
            // Show the latest channel, or an empty chat when there is none
            if (convoChannelData == null || convoChannelData.isEmpty()) {
                showChatFragment(null);
            } else {
                ConvoChannelData channel = convoChannelData.get(0);
                if (channel != null) showChatFragment(channel);
            }
        }).runTransactionAsync();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity parent, @NonNull Bundle settings) {
        Bundle args = getArguments();
        BelsatroSDK.getConvo((args != null) ? args.getString(intent_convo_key) : null).onData(this::onConvoLoaded).load();
    }

    public final void onDeleteChannelClick(@NonNull View view) {
        if (conversationFragment != null) {
            // Don't send invalid requests to backend
            Bundle channelBundle = conversationFragment.getArguments();
            // A chat opened without a channel has no chat key in its arguments. So no delete is
            // sent for it, even if its first send later created a channel. The channelKey check
            // below must also pass.
            if (!CTextUtils.isEmpty((channelBundle != null) ? channelBundle.getString(ConvoFragment.intent_chat_key) : null)) {
                conversationFragment.d("Channel deletion");
                if (conversationFragment.channelKey != null) {
                    new DeleteConvoChannel(conversationFragment.channelKey).runRequest();
                }
            }
        }
        // The shown chat is forgotten whether or not a delete was sent, and then the channel list
        // is pushed.
        conversationFragment = null;
        openChannelList(view);
    }

    public final void onConvoLoaded(@Nullable ConvoData convoData) {
        if (convoData == null) return;
        if (convoData.getSettings() == null) return;
        loadChannel();
    }


    public final void openChannelList(@NonNull View view) {
        ConvoChannelListFragment channelsFragment = new ConvoChannelListFragment();
        // Pass convo key to the fragment
        Bundle channelArgs = new Bundle(getArguments());
        Bundle args = getArguments();
        // The copied bundle keeps all of this fragment's arguments, and the convo key is written
        // into it again explicitly.
        channelArgs.putString(ConvoFragment.intent_convo_key, (args != null) ? args.getString(intent_convo_key) : null);
        channelsFragment.setArguments(channelArgs);

        // Grab results from channel list
        channelsFragment.resultListener = (BelsatroResultListener<ConvoChannelData>) this::showChatFragment;

        // resultListener is set to showChatFragment, so picking a channel pushes that channel's
        // chat on top of the list.
        addOnTop(channelsFragment, true, false);
    }

    public final void showChatFragment(ConvoChannelData channel) {
        // Set up messages
        ConvoSingleChannelFragment convoMessagesFragment = new ConvoSingleChannelFragment();

        // Pass convo key and channel we are opening
        Bundle channelArgs = new Bundle(getArguments());
        Bundle args = getArguments();
        channelArgs.putString(ConvoFragment.intent_convo_key, (args != null) ? args.getString(intent_convo_key) : null);
        // Without a channel the chat key is left out, so the chat fragment starts with no channel
        // and its first send creates one.
        if (channel != null) {
            channelArgs.putString(ConvoFragment.intent_chat_key, channel.getKey());
        }
        convoMessagesFragment.setArguments(channelArgs);

        // The fragment is stored before it is pushed so the delete button acts on this chat.
        conversationFragment = convoMessagesFragment;
        addOnTop(conversationFragment, true, false);
    }


    public final void setupTopButtons() {
        // Top right delete channel button
        String deleteChannelButtonTxt = BelsatroSettings.getString(R.string.belsatro_convo_navigation_delete_channel_text);
        // The delete button's text is set to be hidden in the toolbar; the list button does not
        // set this.
        BelsatroButtonConfig deleteChannelButton = BelsatroButtonConfig.create("delete_channel")
                .setText(deleteChannelButtonTxt)
                .setHideTextInToolbar(true)
                .setImageRes(R.drawable.belsatro_ic_unvote)
                .setOnClickListener(this::onDeleteChannelClick);
        addTopRightButton(deleteChannelButton);

        // Open Channel List button
        String channelListButtonTxt = BelsatroSettings.getString(R.string.belsatro_convo_navigation_channel_list_text);
        BelsatroButtonConfig channelListButton = BelsatroButtonConfig.create("channel_list")
                .setText(channelListButtonTxt)
                .setImageRes(R.drawable.belsatro_ic_list)
                .setOnClickListener(this::openChannelList);
        addTopRightButton(channelListButton);
    }


}

/*
 * Shows one channel's messages and sends new ones. When the layout exists, it reads the channel
 * key from the arguments and shows the stored messages. If a key is present, it also fetches the
 * channel's messages from the server and reloads them. A send shows the text at once as a local
 * user message with an animated three-bubble pending card after it, then posts the text; with no
 * channel yet, it first creates one and posts to the new key. After a post ends, updateContent
 * appends the newest stored bot message. channelKey and creatingChannel are shared by these paths.
 */
package com.belsatro.sdk.activity.convo;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.convo.FetchConvoMessages;
import com.belsatro.sdk.service.web.request.convo.PostConvoChannel;
import com.belsatro.sdk.service.web.request.convo.PostConvoMessage;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import io.realm.RealmResults;
import io.realm.Sort;

public class ConvoSingleChannelFragment extends BelsatroContentFragment {

    /**
     * Null until the fragment is opened with a channel or until a channel created by the first
     * send succeeds.
     */
    public String channelKey;
    /**
     * True while a channel creation request is running. It blocks further sends without a key, so
     * one conversation can't start two channels.
     */
    private boolean creatingChannel;
    public EditText messageInput;
    public RecyclerView messagesRecycler;
    public View sendLoadingSpinner;
    public final ChatAdapter adapter = new ChatAdapter();
    public ImageView pendingBubbleFirst, pendingBubbleSecond, pendingBubbleThird;
    public CardView pendingMessageCard;
    /**
     * Handler() takes the looper of the thread that builds the fragment, and it runs the staggered
     * bubble animations.
     */
    public final Handler handler = new Handler();


    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_single_channel_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        messagesRecycler = findViewById(R.id.convo_messages_recycler);
        messagesRecycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
        messagesRecycler.setAdapter(adapter);
        sendLoadingSpinner = findViewById(R.id.convo_messages_send_loading_spinner);
        messageInput = findViewById(R.id.convo_messages_send_edit_text);
        ImageButton sendButton = findViewById(R.id.convo_messages_send_button);

        sendButton.setOnClickListener(this::onSendClick);
        // The pending bubble layout is inflated without a parent. Its card enters the list only
        // when a send adds it as a header.
        View pendingBubbleView = LayoutInflater.from(getContext()).inflate(R.layout.convo_pending_message_bubble, null);
        pendingMessageCard = pendingBubbleView.findViewById(R.id.convo_pending_message_card);
        pendingBubbleFirst = pendingBubbleView.findViewById(R.id.convo_pending_message_bubble_first);
        pendingBubbleSecond = pendingBubbleView.findViewById(R.id.convo_pending_message_bubble_second);
        pendingBubbleThird = pendingBubbleView.findViewById(R.id.convo_pending_message_bubble_third);

        // Get the channel key, if one was given
        Bundle args = getArguments();
        channelKey = (args != null) ? args.getString(ConvoFragment.intent_chat_key) : null;


        // This also runs with a null key; the query then matches messages whose channelKey is
        // null.
        loadMessages();
        // The server keeps the channel's messages; this phone may not have them yet
        if (channelKey != null) new FetchConvoMessages(channelKey).setOnAfterRequestListener(fetched -> loadMessages()).runRequest();

    }

    public final void loadMessages() {

        BelsatroRealmHelper.transaction(realm -> {
            // Messages are sorted oldest first, so the newest message is the last row.
            RealmResults<ConvoMessageData> messages = realm.where(ConvoMessageData.class).equalTo("channelKey", channelKey).sort("created", Sort.ASCENDING).findAll();
            return messages != null ? realm.copyFromRealm(messages) : null;
        }).onResult(messages -> {
            // Clearing also drops messages added by addLocalMessage, which are never stored, so
            // the list then holds only stored messages.
            adapter.clear();
            if (messages != null) {
                for (ConvoMessageData m : messages) {
                    adapter.add(m.getKey(), m);
                }
            }

            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            startContentPhase();
        }).runTransactionAsync();
        messagesRecycler.scrollToPosition(adapter.getRealItemCount());
    }

    public final void onSendClick(View view) {
        // strip() trims the text. A blank result is not rejected and is sent like any other.
        String input = messageInput.getText().toString().strip();
        QLog.d("ConvoSingleChannelFragment", input);
        // A send without a channel while one is being created is ignored, and the text stays in
        // the input box.
        if (channelKey == null && creatingChannel) return;

        if (channelKey != null) {
            addLocalMessage(input);
            // The pending card goes after the last real item, below the local message just added.
            adapter.addHeader(adapter.getRealItemCount(), pendingMessageCard);

            ImageView[] bubbles = {pendingBubbleFirst, pendingBubbleSecond, pendingBubbleThird};
            // Bubble i starts after delays[i] milliseconds (0, 500 and 750), so the three bubbles
            // pulse out of step.
            int[] delays = {0, 500, 750};  // Delays in milliseconds

            for (int i = 0; i < bubbles.length; i++) {
                animateBubbleDelayed(bubbles[i], delays[i]);
            }

            // The box is cleared after input was copied out, so the request still sends the typed
            // text.
            messageInput.getText().clear();
            sendLoadingSpinner.setVisibility(View.VISIBLE);


            new PostConvoMessage(input, channelKey)
                    .setOnAfterRequestListener(message -> {
                        // When the post ends, the pending card and the spinner go away, and
                        // updateContent shows the newest stored bot reply.
                        adapter.removeHeader(pendingMessageCard);
                        sendLoadingSpinner.setVisibility(View.INVISIBLE);
                        updateContent();
                    })
                    .runRequest();

        } else {
            // If no channel the post will create one

            addLocalMessage(input);
            adapter.addHeader(adapter.getRealItemCount(), pendingMessageCard);

            ImageView[] bubbles = {pendingBubbleFirst, pendingBubbleSecond, pendingBubbleThird};
            int[] delays = {0, 500, 750};  // Delays in milliseconds

            for (int i = 0; i < bubbles.length; i++) {
                animateBubbleDelayed(bubbles[i], delays[i]);
            }

            messageInput.getText().clear();

            Bundle args = getArguments();

            // The new channel is created under the convo key from the arguments and is given the
            // typed text.
            PostConvoChannel channelRequest = new PostConvoChannel((args != null) ? args.getString(ConvoFragment.intent_convo_key) : null, input);
            // The flag is set before the request runs, so a second send during creation returns at
            // the check above.
            creatingChannel = true;
            sendLoadingSpinner.setVisibility(View.VISIBLE);

            channelRequest.setOnSuccessListener(() -> {
                        // The key reported by the create request becomes this fragment's channel,
                        // so later sends take the first branch.
                        channelKey = channelRequest.getChannelKey();
                        creatingChannel = false;
                        new PostConvoMessage(input, channelKey)
                                .setOnAfterRequestListener(message -> {
                                    sendLoadingSpinner.setVisibility(View.INVISIBLE);
                                    adapter.removeHeader(pendingMessageCard);
                                    updateContent();
                                })
                                .runRequest();

                    }
            ).setOnErrorListener(code -> {
                // On failure the flag resets, so the next send tries to create a channel again.
                // The local message stays in the list.
                creatingChannel = false;
                sendLoadingSpinner.setVisibility(View.INVISIBLE);
                adapter.removeHeader(pendingMessageCard);
                adapter.notifyDataSetChanged();
            }).runRequest();

        }
        // updateContent also runs on every send, apart from the request callbacks.
        updateContent();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity parent, @NonNull Bundle settings) {
        BelsatroRealmHelper.transaction(realm -> {
            // Only the latest message from a "bot" actor in this channel is read, taking the
            // newest by created.
            ConvoMessageData message = realm.where(ConvoMessageData.class).equalTo("channelKey", channelKey).equalTo("actorType", "bot").sort("created", Sort.DESCENDING).findFirst();
            return (message != null) ? realm.copyFromRealm(message) : null;
        }).onResult(message -> {
            if (message != null) {
                adapter.add(message.getKey(), message);
            }

            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            startContentPhase();
        }).runTransactionAsync();
        // This scrolls to the last row (count minus one), whereas loadMessages passes the count
        // itself.
        messagesRecycler.scrollToPosition(adapter.getRealItemCount() - 1);
    }

    /**
     * This function is used for displaying user messages locally.
     */
    public final void addLocalMessage(String message) {
        // The message exists only in the adapter and is never written to Realm, so the next clear
        // in loadMessages removes it.
        ConvoMessageData localMessage = new ConvoMessageData();
        TimeUtilEngine timeUtilEngine = new TimeUtilEngine();

        localMessage.setMessage(message);
        // The "user" actor makes ChatAdapter draw the message on the right in green.
        localMessage.setActorType("user");
        // The key joins the text of the current date with the message's hash code, so it depends
        // on both the time and the text.
        String mKey = timeUtilEngine.getDateNow().toString() + message.hashCode();
        adapter.add(mKey, localMessage);
    }

    // method to create the animation for the pending message
    public final void animateBubble(ImageView bubble) {
        // Scale animation
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(bubble, "scaleX", 0.8f, 1.0f, 0.8f);
        // Each bubble scales from 0.8 to full size and back to 0.8 every 1000 ms, repeating
        // without end.
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(bubble, "scaleY", 0.8f, 1.0f, 0.8f);
        scaleUpX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleUpX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleUpX.setDuration(1000);
        scaleUpY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleUpY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleUpY.setDuration(1000);

        // Color animation
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(bubble, "colorFilter",
                new ArgbEvaluator(), Color.argb(255, 255, 255, 255), Color.argb(255, 10, 10, 10), Color.argb(255, 255, 255, 255));
        // The colour filter runs from white to near-black (10, 10, 10) and back over the same 1000
        // ms, so colour and size pulse together.
        colorAnim.setRepeatCount(ObjectAnimator.INFINITE);
        colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnim.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleUpX, scaleUpY, colorAnim);
        animatorSet.start();
    }

    public final void animateBubbleDelayed(ImageView bubble, int delay) {
        handler.postDelayed(() -> animateBubble(bubble), delay);
    }
}

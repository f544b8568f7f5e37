/*
 * Row holder for the chat list. When the row view is created it looks up the message card, the
 * message text view and the pending-message card once, and it keeps a reference to the ChatAdapter
 * that made it.
 */
package com.belsatro.sdk.activity.convo;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;

class ChatAdapter$ChatMessageVH extends RecyclerView.ViewHolder {

        CardView messageCard;
        TextView text;
        CardView loadingCard;
        final ChatAdapter adapter;

        public ChatAdapter$ChatMessageVH(ChatAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            messageCard = view.findViewById(R.id.convo_message_card);
            loadingCard = view.findViewById(R.id.convo_pending_message_card);
            text = view.findViewById(R.id.convo_message_text);

        }
    }

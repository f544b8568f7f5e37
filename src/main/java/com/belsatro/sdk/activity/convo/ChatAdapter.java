/*
 * Binds conversation messages to chat rows. Each row inflates the shared message layout, and
 * binding styles the card by the message's actor before showing the trimmed text as HTML.
 */
package com.belsatro.sdk.activity.convo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

public final class ChatAdapter extends AdvancedAbstractAdapter {

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int rowType) {
        return new ChatAdapter$ChatMessageVH(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_convo_message_row, parent, false));
    }

    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, Object rowItem) {
        ChatAdapter$ChatMessageVH chatVH = (ChatAdapter$ChatMessageVH) holder;
        ConvoMessageData message = (ConvoMessageData) rowItem;

        // A null item returns early, so the recycled holder keeps whatever the previous row drew.
        if (message == null) return;

        ViewUtilEngine viewEngine = BelsatroUtil.view(chatVH.messageCard);

        // Both branches set the margins, gravity and colour because a recycled holder keeps the
        // previous row's styling. A "user" message sits on the right with a left margin of 100 on
        // green. Any other actor sits on the left with a right margin of 100 on white.
        if (message.getActorType().equals("user")) {
            viewEngine.setMarginLeft(100);
            viewEngine.setMarginRight(0);
            chatVH.messageCard.setCardBackgroundColor(Color.GREEN);
            viewEngine.setGravity(Gravity.RIGHT);
        } else {
            viewEngine.setMarginRight(100);
            viewEngine.setMarginLeft(0);
            viewEngine.setGravity(Gravity.LEFT);
            chatVH.messageCard.setCardBackgroundColor(Color.WHITE);
        }

        // Remove empty space from start and end
        String m = message.getMessage().strip();
        // The trimmed text is rendered as HTML, not as plain text.
        BelsatroUtil.text(chatVH.text).html(m);
    }
}

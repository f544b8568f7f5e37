/*
 * Holds the views of one search-hint row and passes row taps to a listener. The adapter supplies
 * that listener when it creates the row, and the listener stays fixed for the holder's lifetime.
 * The three views are looked up once and exposed through package-private getters so the adapter
 * can fill them during binding.
 */
package com.belsatro.sdk.activity.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Row for one search hint. A tap reports the row's displayed text, not the bound
 * BelsatroSearchHelp.
 */
class SearchHintAdapter$SearchVH extends RecyclerView.ViewHolder {

    private final TextView text;
    private final ImageView image;
    private final CardView imageCard;
    private final BelsatroResultListener<String> onSearchHintClick;

    public SearchHintAdapter$SearchVH(View itemView, BelsatroResultListener<String> onSearchHintClick) {
        super(itemView);
        this.onSearchHintClick = onSearchHintClick;
        text = itemView.findViewById(R.id.search_hint_text);
        image = itemView.findViewById(R.id.search_hint_image);
        imageCard = itemView.findViewById(R.id.search_hint_image_card);
        itemView.setOnClickListener(this::onClick);
    }

    TextView getText() {
        return text;
    }

    ImageView getImage() {
        return image;
    }

    CardView getImageCard() {
        return imageCard;
    }

    private void onClick(View view) {
        // Reads the text at tap time, so the term it reports is whatever the last bind wrote into
        // the row.
        if(onSearchHintClick != null) onSearchHintClick.onResult(text.getText().toString());
    }
}

/*
 * Creates and binds search-hint rows for BelsatroSearchView. Each row gets the term text and, when
 * the hint has an image, loads that image into the row. The item click listener is read only when
 * a holder is created.
 */
package com.belsatro.sdk.activity.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Adapter for search hint rows. Each item is a BelsatroSearchHelp.
 */
public final class SearchHintAdapter extends AdvancedAbstractAdapter {

    /**
     * Read only in onCreateHolder, so it must be assigned before the first rows are created.
     * Holders created earlier keep the listener they were built with.
     */
    public BelsatroResultListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new SearchHintAdapter$SearchVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.belsatro_search_hint_layout, parent, false), itemClickListener);
    }

    @Override
    public void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object item) {
        SearchHintAdapter$SearchVH vh = (SearchHintAdapter$SearchVH) holder;
        BelsatroSearchHelp searchHelp = (BelsatroSearchHelp) item;
        // A null item skips binding entirely, leaving the holder's views as they were.
        if (searchHelp == null) return;
        vh.getText().setText(searchHelp.getTerm());
        if (searchHelp.getImage() != null) {
            searchHelp.getImage().getImageChooser().to(vh.getImage());
            // Visibility is set on both branches so a recycled row does not keep the image card
            // from an earlier hint.
            vh.getImageCard().setVisibility(View.VISIBLE);
        } else {
            vh.getImageCard().setVisibility(View.GONE);
        }
    }
}

/*
 * Recycler adapter that shows each BelsatroButtonConfig as one row. onCreateHolder inflates the
 * row layout and wraps it in a ButtonConfigVH that receives the current clickListener, and
 * onBindRowHolder passes each row's config to that holder's navigation view.
 */
package com.belsatro.sdk.activity.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

public final class BelsatroButtonAdapter extends AdvancedAbstractAdapter<BelsatroButtonConfig, RecyclerView.ViewHolder> {
    /**
     * Read only when a holder is created, so it must be set before rows are created; holders made
     * earlier keep the listener they were given.
     */
    public View.OnClickListener clickListener;

    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull BelsatroButtonConfig item) {
        // The cast holds because onCreateHolder builds a ButtonConfigVH for every viewType.
        BelsatroButtonAdapter$ButtonConfigVH buttonHolder = (BelsatroButtonAdapter$ButtonConfigVH) holder;
        buttonHolder.navigationView.setButtonConfig(item);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new BelsatroButtonAdapter$ButtonConfigVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_button_row, parent, false), this.clickListener);
    }
}

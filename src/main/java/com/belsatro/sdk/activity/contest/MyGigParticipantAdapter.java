/*
 * Class that cannot be instantiated, holding MyParticipantVH. That holder adds nothing to the
 * image holder it extends and only forwards the selection and delete listeners to it.
 */
package com.belsatro.sdk.activity.contest;

import android.view.View;

import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

/**
 * Row holder of the user's own participant images (image_grid_row).
 */
public final class MyGigParticipantAdapter {

    private MyGigParticipantAdapter() {
    }

    public static class MyParticipantVH extends AbstractImageRecyclerAdapter.ImageViewHolder {

        /**
         * Both listeners are handed to the superclass unchanged.
         */
        public MyParticipantVH(View itemView, MultiSelectListener selectListener, BelsatroResultListener<String> onDeleteListener) {
            super(itemView, selectListener, onDeleteListener);
        }
    }
}

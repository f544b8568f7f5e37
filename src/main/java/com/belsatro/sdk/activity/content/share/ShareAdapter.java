/*
 * Class that cannot be instantiated; its nested ViewHolder looks up a share row's icon and label
 * once, so that binding a reused row skips those lookups.
 */
package com.belsatro.sdk.activity.content.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;

/**
 * Row views of the share target list (share_row).
 */
public final class ShareAdapter {

    /**
     * The private constructor keeps the outer class from being instantiated.
     */
    private ShareAdapter() {
    }

    // View Holder
    public static class ViewHolder {
        final ImageView image;
        final TextView text;

        public ViewHolder(@NonNull View view) {
            this.image = view.findViewById(R.id.share_row_image);
            this.text = view.findViewById(R.id.share_row_text);
        }
    }
}

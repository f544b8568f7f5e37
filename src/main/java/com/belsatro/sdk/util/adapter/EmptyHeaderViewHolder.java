package com.belsatro.sdk.util.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class EmptyHeaderViewHolder extends RecyclerView.ViewHolder {

    public final FrameLayout layout;

    public EmptyHeaderViewHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.recycler_header_row_layout);
    }

    /**
     * With saveViewHeight, the row takes the header's height, and otherwise it wraps content. A
     * header currently pinned in a BelsatroStickyHeaderFrame is left there, and the row stays
     * empty at that height.
     */
    public void setView(View v, boolean saveViewHeight) {
        if (layout != null) {
            layout.removeAllViews();
            final ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (v != null && saveViewHeight) {
                params.height = BelsatroUtil.view().getViewHeight(v);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            layout.setLayoutParams(params);
            if (v != null && v.getParent() != null) {
                final ViewGroup vg = (ViewGroup) v.getParent();
                if (vg instanceof BelsatroStickyHeaderFrame) {
                    return;
                }
                vg.removeView(v);
            }
            if (v != null) layout.addView(v);
            QLog.w("C-StickyHeaderFrame", "Adapter set header");
        }
    }
}

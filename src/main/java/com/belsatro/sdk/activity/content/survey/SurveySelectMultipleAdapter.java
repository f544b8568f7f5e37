/*
 * Lists selectable survey values, each with an image and a caption, in a RecyclerView. The adapter
 * creates each SelectMultipleVH with itself as the MultiSelectListener. A tap in a holder asks
 * that listener whether the new state may be taken and repaints only on approval. Binding repaints
 * each row from the adapter's own selection by item ID. Colors come from three static fields
 * shared by all instances.
 */
package com.belsatro.sdk.activity.content.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public final class SurveySelectMultipleAdapter extends AdvancedAbstractAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int type) {
        return new SelectMultipleVH(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.survey_select_multiple_row, parent, false), this);
    }

    @Override
    public void onBindRowHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position, @NonNull Object data) {
        SelectMultipleVH holder = (SelectMultipleVH) viewHolder;
        BelsatroInputValueData item = (BelsatroInputValueData) data;
        // Selection is restored from the adapter on every bind, so a recycled holder does not keep
        // the state of the row it showed before.
        AdapterItem adapterItem = getAdapterItem(position);
        if(adapterItem != null) {
            holder.updateSelectedState(isSelected(adapterItem.getID()));
        }
        if(item != null) {
            // Image and caption are set only for a non-null item; a null item keeps what the
            // recycled row showed.
            item.getImageChooser()
                    .to(holder.image);
            holder.imageText.setText(item.getValue());
        }
    }

    /**
     * Static, so they are shared by every adapter. If never set they stay 0, which Android reads
     * as fully transparent.
     */
    public static int selectedBackgroundColor;
    public static int unselectedBackgroundColor;
    public static int unselectedTextColor;

    // -- view holder --
    public static class SelectMultipleVH extends RecyclerView.ViewHolder {

        private final BelsatroModifiableImageView image;
        private final TextView imageText;
        private final MultiSelectListener multiSelectListener;
        /**
         * Mirrors the painted state so that a tap can request the opposite one.
         */
        private boolean isSelected = false;

        public SelectMultipleVH(View view, MultiSelectListener listener) {
            super(view);
            multiSelectListener = listener;
            image = view.findViewById(R.id.select_multiple_row_image);
            imageText = view.findViewById(R.id.select_multiple_row_text);
            View button = view.findViewById(R.id.select_multiple_row_button);
            button.setOnClickListener(onClick);
            // The square modifier is applied once per holder, not on each bind.
            image.setImageModifiers(BelsatroModifiableImageView.SQUARE_MODIFIER);
        }

        private final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a row shown unselected asks for true. If onItemSelected returns false,
                // the row stays unselected and isSelected is unchanged. With no listener, taps do
                // nothing.
                boolean newSelected = !isSelected;
                if(multiSelectListener != null) {
                    if(multiSelectListener.onItemSelected(newSelected, getItemId())) {
                        updateSelectedState(newSelected);
                    }
                }
            }
        };

        private void updateSelectedState(boolean selected) {
            this.isSelected = selected;
            itemView.getContext();
            int backgroundColor;
            int textColor;
            // Selected rows use white text on the selected background, while unselected rows use
            // both unselected colors.
            if(isSelected) {
                backgroundColor = SurveySelectMultipleAdapter.selectedBackgroundColor;
                textColor = Color.WHITE;
            } else {
                backgroundColor = SurveySelectMultipleAdapter.unselectedBackgroundColor;
                textColor = SurveySelectMultipleAdapter.unselectedTextColor;
            }

            BelsatroUtil.view(itemView)
                    .changeViewBackgroundColor(true, backgroundColor, null);
            imageText.setTextColor(textColor);
        }

    }

}

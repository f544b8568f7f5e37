/*
 * Shows BelsatroFileData items from the file_grid_row layout, each with its file name and a delete
 * button. Each holder keeps the key of the file it shows, and its delete button reports that key
 * to the listener handed to the holder when it was created. Items are added under their own
 * getKey().
 */
package com.belsatro.sdk.util.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.util.BelsatroResultListener;

public class FileRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroFileData, FileRecyclerAdapter.FileViewHolder> {

    /**
     * setEdit rebinds all rows only when the value actually changes.
     */
    protected boolean edit = false;
    /**
     * Holders copy this listener when created, so setting it after holders exist does not reach
     * them.
     */
    protected BelsatroResultListener<String> onFileDeleteListener;

    @Override
    public FileViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_grid_row, parent, false), onFileDeleteListener);
    }

    /**
     * The item is looked up again by position rather than taken from data. A null item leaves the
     * holder's key and views as they were, because bindImageView returns early.
     */
    @Override
    public void onBindRowHolder(FileViewHolder holder, int position, BelsatroFileData data) {
        final BelsatroFileData item = getItem(position);
        if (item != null) {
            holder.fileKey = item.getKey();
        }
        bindImageView(position, holder, item);
    }

    public void bindImageView(int position, FileViewHolder holder, BelsatroFileData belsatroFileData) {
        if (belsatroFileData == null) {
            return;
        }
        holder.fileKey = belsatroFileData.getKey();
        // The name text is hidden when the name is null or empty.
        holder.imageText.setVisibility(TextUtils.isEmpty(belsatroFileData.getFileName()) ? View.GONE : View.VISIBLE);
        holder.imageText.setText(belsatroFileData.getFileName());
        holder.deleteLayout.setVisibility(View.VISIBLE);
    }

    public int getAdapterItemSize() {
        return getItemCount();
    }

    public void setEdit(boolean edit) {
        if (this.edit != edit) {
            this.edit = edit;
            notifyDataSetChanged();
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        final CardView rootCard;
        final Animation enterAnimation;
        final View deleteLayout;
        final TextView imageText;

        /**
         * Key of the bound file, passed to the delete listener on click and replaced on each bind.
         */
        String fileKey;
        BelsatroResultListener<String> onFileDeleteListener;

        public FileViewHolder(View itemView, BelsatroResultListener<String> onFileDeleteListener) {
            super(itemView);
            // rootCard is null when the inflated root is not a CardView.
            rootCard = (itemView instanceof CardView ? (CardView) itemView : null);
            this.onFileDeleteListener = onFileDeleteListener;
            this.enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
            deleteLayout = itemView.findViewById(R.id.file_grid_delete_button);
            deleteLayout.setVisibility(View.VISIBLE);
            deleteLayout.setOnClickListener(onDeleteClick);
            imageText = itemView.findViewById(R.id.file_grid_text);
            imageText.setVisibility(View.GONE);
        }

        final View.OnClickListener onDeleteClick = view -> {
            if (onFileDeleteListener != null) {
                onFileDeleteListener.onResult(fileKey);
            }
        };
    }

    public boolean add(BelsatroFileData data) {
        // Appends after the real items, with getRealItemCount() as the position.
        return add(getRealItemCount(), data);
    }

    /**
     * A null file is rejected with false; otherwise its key becomes the item key for the base add.
     */
    public boolean add(int position, BelsatroFileData data) {
        if (data == null) {
            return false;
        }
        return add(position, data.getKey(), data);
    }

    public void setOnFileDeleteListener(BelsatroResultListener<String> onFileDeleteListener) {
        this.onFileDeleteListener = onFileDeleteListener;
    }
}

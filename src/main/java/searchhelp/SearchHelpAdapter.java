/*
 * Fills each inflated hint row with the term and an optional image, and hides the image card when
 * there is none. Taps on a row are sent to onItemClickListener.
 */
package searchhelp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Suggestion chips under the map's search field. A tap hands the BelsatroSearchHelp to onItemClickListener.
 */
public class SearchHelpAdapter extends AdvancedAbstractAdapter<BelsatroSearchHelp, SearchHelpAdapter.HelpVH> {

    /**
     * Read when a row is tapped, so it can be assigned after binding; while null, taps are
     * ignored.
     */
    public BelsatroResultListener<BelsatroSearchHelp> onItemClickListener;

    @Override
    public HelpVH onCreateHolder(ViewGroup parent, int viewType) {
        return new HelpVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_search_hint_layout, parent, false));
    }

    @Override
    public void onBindRowHolder(@NonNull HelpVH holder, int position, BelsatroSearchHelp help) {
        // A null item returns before any view is touched, so a recycled row keeps its earlier
        // text, image and click listener.
        if (help == null) return;
        holder.text.setText(help.getTerm());
        if (help.getImage() != null) {
            help.getImage().getImageChooser().to(holder.image);
            holder.imageCard.setVisibility(View.VISIBLE);
        } else {
            // Hiding the card matters for recycled rows that showed an image before.
            holder.imageCard.setVisibility(View.GONE);
        }
        // The listener captures this row's help and replaces any listener the recycled row had
        // before.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onResult(help);
        });
    }

    public static class HelpVH extends RecyclerView.ViewHolder {
        final TextView text;
        final ImageView image;
        final View imageCard;

        HelpVH(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.search_hint_text);
            image = itemView.findViewById(R.id.search_hint_image);
            imageCard = itemView.findViewById(R.id.search_hint_image_card);
        }
    }
}

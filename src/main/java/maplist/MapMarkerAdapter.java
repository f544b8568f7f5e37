/*
 * Binds each marker to a row view and shows or hides the description and image to match the data.
 * The holder looks up its three child views once, at creation. Each bind sets a fresh click
 * listener that captures that row's marker.
 */
package maplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Rows of the map's marker list: image, title and description. A tap hands the marker to onItemClickListener.
 */
public class MapMarkerAdapter extends AdvancedAbstractAdapter<BelsatroMapMarkerData, MapMarkerAdapter.MarkerVH> {

    /**
     * Public and read at tap time, so it can be set or swapped after rows are bound; while it is
     * null, taps do nothing.
     */
    public BelsatroResultListener<BelsatroMapMarkerData> onItemClickListener;

    @Override
    public MarkerVH onCreateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new MarkerVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_map_marker_row, parent, false));
    }

    @Override
    public void onBindRowHolder(@NonNull MarkerVH holder, int position, BelsatroMapMarkerData marker) {
        if (marker == null) return;
        holder.title.setText(marker.getTitle());
        holder.description.setText(marker.getDescription());
        // A null or empty description hides its view; a reused row is made visible again when the
        // next marker has one.
        holder.description.setVisibility(marker.getDescription() == null || marker.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        // Both branches set visibility because holders are reused: a row whose image was hidden
        // for one marker must be shown again for the next.
        if (marker.getImage() != null) {
            marker.getImage().getImageChooser().to(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onResult(marker);
        });
    }

    public static class MarkerVH extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView description;

        MarkerVH(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.map_marker_row_image);
            title = itemView.findViewById(R.id.map_marker_row_title);
            description = itemView.findViewById(R.id.map_marker_row_description);
        }
    }
}

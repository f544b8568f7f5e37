/*
 * Lists the markers of one map in a vertical RecyclerView. The first updateContent finds markers
 * null and loads them from Realm by the "intent_belsatro_key" argument. The load's result calls
 * updateContent again, which fills the adapter and applies topMargin to the root layout.
 * readFavourite is a separate static lookup of a marker's favourite record.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.RealmResults;

import maplist.MapMarkerAdapter;

import java.util.List;

public class BelsatroMapListFragment extends BelsatroContentFragment {

    public List<BelsatroMapMarkerData> markers = null;
    public MapMarkerAdapter adapter;
    /**
     * Applied as the root layout's top margin on each updateContent call once markers have loaded.
     */
    public int topMargin = 0;

    public BelsatroResultListener itemClickListener;

    @Override
    public int getLayout() {
        return R.layout.belsatro_map_list_layout;
    }

    @Override
    public void onLayoutCreated(View parent, @Nullable Bundle savedInstanceState){

        RecyclerView list = (RecyclerView)findViewById(R.id.content_map_list_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MapMarkerAdapter();
        list.setAdapter(adapter);
        // The listener is copied at this point, so itemClickListener must be set before the layout
        // is created; assigning it later does not reach the adapter.
        adapter.onItemClickListener = itemClickListener;
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity host, @Nullable Bundle savedInstanceState) {
        if (markers == null) {
            loadMarkers();
        } else {
            fillAdapter();

            if (layout != null) {
                // This cast assumes the parent gives the layout margin layout params.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                layoutParams.topMargin = topMargin;
                layout.setLayoutParams(layoutParams);
            }
        }
    }

    public void loadMarkers() {
        Bundle args = getArguments();
        String key = args == null? null: args.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> results = realm.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", key).findAll();

            return results != null? realm.copyFromRealm(results): null;
        }).onResult(list -> {
            if (list != null) {
                // A null result leaves markers null, so the next updateContent starts another
                // load.
                markers = list;
                updateContent();
            }
        }).runTransactionAsync();
    }

    public void fillAdapter() {
        if (adapter != null && markers != null) {
            for (BelsatroMapMarkerData m: markers) {
                // Entries are keyed by marker key, and the adapter is notified after each one is
                // added.
                adapter.add(m.getKey(), m);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static BelsatroFavouriteData readFavourite(BelsatroMapMarkerData marker) {
        // Returns a detached copy of the favourite record for the marker's key, or null when the
        // marker is not a favourite.
        return BelsatroRealmHelper.read(realm -> {
            BelsatroFavouriteData fav = BelsatroMapMarkerData.isFavourite(marker.getKey(), realm);
            return fav != null? realm.copyFromRealm(fav): null;
        }).getData();
    }

}

/*
 * Hosts the map view and loads a map definition and its markers from Realm, using the
 * "intent_belsatro_key" argument. updateContent drives the loading. While mapData is null it
 * starts loadMapData; that result calls loadMarkers, and the marker result calls updateContent
 * again. On that second pass the map view receives the data, controls, markers and click
 * listeners, readyListener fires once and the content phase starts. The markers list holds the
 * full set and is also the source that filterFavourites narrows down for loadFavouriteMarkers.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.map.view.BelsatroMapView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class BelsatroMapFragment extends BelsatroContentFragment {

    public BelsatroMapView mapView;
    /**
     * The same list instance is cleared and refilled by loadMarkers, so references to it see the
     * new contents.
     */
    public final ArrayList<BelsatroMapMarkerData> markers = new ArrayList<>();
    public BelsatroMapData mapData;
    public BelsatroResultListener markerClickListener;
    public BelsatroResultListener mapClickListener;
    public BelsatroResultListener readyListener;

    @Override
    public int getLayout() {
        return R.layout.belsatro_map_layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mapView != null ) mapView.onDestroy();
    }

    @Override
    public void onLayoutCreated(View parent, @Nullable Bundle savedInstanceState){
        mapView = (BelsatroMapView) findViewById(R.id.content_map_view);
        // The map view is created with the saved state before any other call, and the loading
        // phase lasts until updateContent reaches startContentPhase.
        mapView.onCreate(savedInstanceState);

        startLoadingPhase();
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity host, @Nullable Bundle savedInstanceState) {

        d( "onMapReady update content" );

        // If no map matches the key, mapData stays null and each later updateContent starts the
        // lookup again.
        if (mapData == null) {
            loadMapData();
            return;
        }

        if (mapView != null) {
            mapView.setMapData(mapData);
            mapView.applyMapControls();
            mapView.setMarkers(markers);

            mapView.setOnMapClickListener(mapClickListener);
            mapView.setMarkerClickListener(markerClickListener);

            if ( readyListener != null ) {
                // The listener is cleared after its first call, so later content updates do not
                // signal readiness again.
                readyListener.onResult( true );
                readyListener = null;
            }

            startContentPhase();
        }
    }

    public void loadFavouriteMarkers() {
        // filterFavourites runs inside an async read, and its list is passed to showMarkers.
        BelsatroRealmHelper.read(this::filterFavourites)
                .onResult(this::showMarkers)
                .runTransactionAsync();
    }

    public void showMarkers(List<BelsatroMapMarkerData> markers) {
        if(mapView != null) {
            // Overlays are removed first, so an empty favourites list leaves the map with no
            // markers at all.
            mapView.removeAllOverlays();
            if (!markers.isEmpty()) {
                mapView.setMarkers(markers);
            }
        }
    }

    public List<BelsatroMapMarkerData> filterFavourites(Realm realm) {
        RealmResults<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class)
                .equalTo("type", "mapItem").findAll();
        List<BelsatroMapMarkerData> favMarkers = new ArrayList<>();

        // Each marker is compared with every favourite record of type "mapItem" and is added once
        // for each record whose key matches its own.
        for (BelsatroMapMarkerData markerAll : markers) {
            for (BelsatroFavouriteData favourite : favourites) {
                if (favourite.getKey().equals(markerAll.getKey())) {
                    favMarkers.add(markerAll);
                }
            }
        }

        return favMarkers;

    }

    public void loadMarkers() {

        Bundle args = getArguments();
        String key = args == null? null: args.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> results = realm.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", key).findAll();

            // copyFromRealm detaches the objects so the list can still be used after the
            // transaction has closed.
            return results != null? realm.copyFromRealm(results): null;
        }).onResult(list -> {
            // The list is replaced, not appended to, and updateContent then pushes the new markers
            // to the map.
            markers.clear();
            markers.addAll(list);
            updateContent();
        }).runTransactionAsync();
    }

    public void loadMapData() {
        Bundle args = getArguments();
        String key = args == null? null: args.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(realm -> {
            BelsatroMapData item = RealmQueryHelper.findFirstByField(
                    realm, BelsatroMapData.class, "key", key
            );
            return item == null? null : realm.copyFromRealm(item);
        }).onResult(data -> {
            // A null result leaves mapData unset, and markers are loaded only after the map itself
            // has been found.
            if (data != null) {
                mapData = data;
                loadMarkers();
            }
        }).runTransactionAsync();
    }

}

/*
 * Hosts a map-or-list screen for the markers of one map, identified by the key in the fragment
 * arguments, and coordinates child fragments for the map, the list, a top search bar and an
 * optional bottom sheet. Loading runs as a chain: map data is loaded with a cache interval, then
 * the stored markers are read asynchronously, and if none are stored (or a refresh is forced)
 * every marker page is fetched before the store is read again. Each completed read rebuilds or
 * refreshes the child fragments through setupMapContent. The child fragments report clicks,
 * searches and toggles back through the listener fields, which route them to the event methods
 * here. Nothing loads until the layout is created and Play Services are found available.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.map.view.BelsatroMapView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.firebase.MapFirebaseConnection;
import com.belsatro.sdk.service.web.request.map.FetchMapMarkers;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroSwipeRefreshLayout;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Content fragment that shows map markers either on a map or in a list.
 */
public class BelsatroMapFragment2 extends BelsatroContentFragment implements OnBackListener {

    /**
     * Read from the "intent_belsatro_key" argument in updateContent; every load, query and child
     * fragment argument uses it, and most loaders return early while it is empty.
     */
    public String mapKey;
    /**
     * Set only by onMapData with non-null data; setupMapContent does nothing while it is null.
     */
    public BelsatroMapData mapData;

    /**
     * Created once per fragment on the first updateContent with a key, so later updates reuse the
     * same connection.
     */
    public MapFirebaseConnection firebaseConnection;
    public BelsatroMapFragment mapFragment;
    public BelsatroMapListFragment listFragment;
    public BelsatroMapTopLayoutFragment topLayoutFragment;
    public BelsatroMapBottomSheetFragment bottomSheetFragment;
    public BelsatroSwipeRefreshLayout swipeRefresh;

    public boolean playServicesAvailable = false;
    public boolean forceRefresh = false;
    /**
     * Marks that the next marker read comes right after all pages were fetched, so onMarkersLoaded
     * does not start a second fetch for it.
     */
    private boolean markersJustFetched = false;

    //Map view list switch
    public String startMode = "map"; // map or list
    /**
     * Copied from the map controls in setupMapContent; until then it stays false, which blocks the
     * map branch of onBackPressed and the map jump in onMarkerClicked.
     */
    public boolean mapEnabled = false;

    /**
     * Stays 0 until setupMapContent places a fragment; toggleViewMode treats 0 like 2 and switches
     * to the map.
     */
    public int viewMode = 0; // viewMode of this view: 1 = map, 2 = list

    /**
     * Set to true only by setupMapContent when the controls ask for a bottom drawer; the marker
     * handlers then call the bottom sheet without a null check.
     */
    public boolean bottomDrawerEnabled;



    /**
     * Passed to the map fragment as its map click listener, so a tap on the map closes the
     * overlays; the tapped position is not used.
     */
    public final BelsatroResultListener mapClickListener = (BelsatroResultListener<LatLng>) selectedCamera -> hideOverlays();

    /**
     * Wired to the top bar's clear listener; the page string it delivers is not read by
     * toggleViewMode.
     */
    public final BelsatroResultListener viewToggleListener = (BelsatroResultListener<String>) selectedPage -> toggleViewMode(selectedPage);

    /**
     * Used for marker taps on the map, which highlight the marker in place instead of switching
     * views.
     */
    public final BelsatroResultListener markerSelectListener = (BelsatroResultListener<BelsatroMapMarkerData>) selectedMarker -> onMarkerSelected(selectedMarker);

    /**
     * Used for item taps in the list, which switch to the map and zoom to the marker.
     */
    public final BelsatroResultListener markerClickListener = (BelsatroResultListener<BelsatroMapMarkerData>) selectedMarker -> onMarkerClicked(selectedMarker);

    public final BelsatroResultListener displayModeListener = (BelsatroResultListener<Integer>) selectedMode -> onDisplayModeChanged(selectedMode);

    /**
     * A null query is dropped here, while an empty query reaches searchMarkers and shows every
     * marker of the map again.
     */
    public final BelsatroResultListener searchListener = (BelsatroResultListener<String>) query -> {
        if (query == null) return;
        searchMarkers(query);
    };

    /**
     * ------------------------ SDK Flow: Engine methods ------------------------------------------
     */

    @Override
    public void updateContent(BelsatroScreenActivity belsatroScreenActivity, Bundle bundle) {
        // playServicesAvailable is set by checkPlayServices, so a call that arrives before that
        // check, or after it fails, loads nothing.
        if (!playServicesAvailable) return;
        mapKey = getArguments() == null ? null : getArguments().getString("intent_belsatro_key");
        if (CTextUtils.isEmpty(mapKey)) return;
        if (firebaseConnection == null) {
            firebaseConnection = MapFirebaseConnection.init(mapKey);
            // Each update pushed by the connection runs this method again; the connection already
            // exists then, so the update only reloads the map data.
            firebaseConnection.setOnUpdate(this::updateContent);
            firebaseConnection.startConnection(this);
        }

        loadMapData();
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_map_fragment;
    }

    /**
     * ------------------------ Loading methods ---------------------------------------------------
     */

    public void loadMapData() {
        // The interval is in milliseconds: 0 when a refresh is forced, otherwise 7 days, that is
        // 604,800,000 ms.
        if (CTextUtils.isEmpty(mapKey)) return;

        BelsatroSDK.getMap(mapKey)
                .setUpdateInterval(forceRefresh ? 0 : TimeUnit.DAYS.toMillis(7))
                .onData(this::onMapData)
                .onError(this::onMapError)
                .load();
    }

    /**
     * Reads every stored marker of the given map and hands the list to onMarkersLoaded, which may
     * fetch, and which rebuilds the child fragments.
     */
    public void loadMarkersFromDb(String key) {
        if (key == null) return;

        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> result = realm
                    .where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", key)
                    .findAll();

            // copyFromRealm detaches the objects from the Realm instance, so the list can be used
            // after the read has closed.
            return result != null ? realm.copyFromRealm(result) : null;
        })
                .onResult(this::onMarkersLoaded)
                .runTransactionAsync();
    }

    /**
     * Results go to applyMarkers rather than onMarkersLoaded, so a search only replaces the shown
     * markers and never fetches or rebuilds fragments.
     */
    public void searchMarkers(String query) {
        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> result;
            if (CTextUtils.isEmpty(query)) {
                result = realm
                        .where(BelsatroMapMarkerData.class)
                        .equalTo("mapKey", mapKey)
                        .findAll();
            } else {
                // Keeps markers of this map whose title, description or search terms contain the
                // query in any letter case; for example "caf" matches a title "Central Cafe".
                result = realm
                        .where(BelsatroMapMarkerData.class)
                        .equalTo("mapKey", mapKey)
                        .and()
                        .beginGroup()
                        .contains("title", query, Case.INSENSITIVE)
                        .or()
                        .contains("description", query, Case.INSENSITIVE)
                        .or()
                        .contains("searchTerms", query, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            }

            return result != null ? realm.copyFromRealm(result) : null;
        })
                .onResult(this::applyMarkers)
                .runTransactionAsync();
    }

    /**
     * A null or empty page key requests the first page; each response that carries a next key
     * starts the request for that page, so pages load one after another.
     */
    public void fetchMarkerPage(String nextPageKey) {
        if (CTextUtils.isEmpty(mapKey)) return;

        FetchMapMarkers request = new FetchMapMarkers(mapKey, nextPageKey);
        request.setOnAfterRequestListener(result -> {
            String newNextPageKey = request.getNextPageKey();
            if (!CTextUtils.isEmpty(newNextPageKey)) {
                fetchMarkerPage(newNextPageKey);
            } else {
                // Only after the last page is the flag set and the store read once, so
                // onMarkersLoaded receives the complete set.
                markersJustFetched = true;
                loadMarkersFromDb(mapKey);
            }
        });
        request.runRequest();
    }


    /**
     * ------------------------ Lifecycle methods -------------------------------------------------
     */
    @Override
    public void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // swipeRefresh must be assigned here before any load finishes, since setViewMode,
        // onMapError and onMarkersLoaded use it without a null check.
        startLoadingPhase();
        swipeRefresh = (BelsatroSwipeRefreshLayout) findViewById(R.id.map_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        //check if play services are available, content is only loaded when they are
        checkPlayServices();
    }

    /**
     * Returns true when it handled the press; the checks run in order, so an open bottom sheet is
     * closed before any view switch.
     */
    @Override
    public boolean onBackPressed() {
        boolean isBottomSheetCollapsed = false;
        if (bottomDrawerEnabled && bottomSheetFragment != null) {
            int state = bottomSheetFragment.state;
            isBottomSheetCollapsed = state == BottomSheetBehavior.STATE_HIDDEN || state == BottomSheetBehavior.STATE_COLLAPSED;
            // After this negation the flag is true only when the sheet is neither hidden nor
            // collapsed, that is when it is open.
            isBottomSheetCollapsed = !isBottomSheetCollapsed;
        }
        if (isBottomSheetCollapsed) {
            if (bottomSheetFragment != null) {
                bottomSheetFragment.setExpanded(false);
            }
            return true;
        } else if ("list".equals(startMode) && viewMode != 2) {
            replaceFragment(R.id.content_map_container, listFragment, false, true);
            setViewMode(2);
            return true;
        } else if ("map".equals(startMode) && viewMode != 1 && mapEnabled) {
            replaceFragment(R.id.content_map_container, mapFragment, false, true);
            setViewMode(1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    /**
     * ------------------------ Setup methods ------------------------------------------------------
     */
    public void setViewMode(int mode) {
        // A mode of 0 or less updates viewMode but leaves the top bar's selected position as it
        // was.
        viewMode = mode;
        if (topLayoutFragment != null) {
            if (mode > 0) topLayoutFragment.selectedPosition = mode;
            if (topLayoutFragment.leftButton != null) {
                // The button shows the view it would switch to: the list icon while position 1
                // (map) is selected, the map icon otherwise.
                int iconAdded = 1 == topLayoutFragment.selectedPosition ?
                        R.drawable.belsatro_ic_list : R.drawable.belsatro_ic_map;
                topLayoutFragment.leftButton.setImageResource(iconAdded);
            }
        }
        // Pull-to-refresh is enabled in every mode except map mode 1.
        swipeRefresh.setEnabled(1 != viewMode);
    }

    public void checkPlayServices() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        // 0 means the services are available
        playServicesAvailable = result == 0;
        if (playServicesAvailable) {
            d("Google Play Services is available");
        } else {
            w("Google Play Services not available");
            if (googleAPI.isUserResolvableError(result)) i("Google Play availability can be resolved by user");
            // The error dialog uses request code 1; getErrorDialog returns null for results it
            // cannot show a dialog for, hence the check.
            Dialog dialog = googleAPI.getErrorDialog(activity, result, 1);
            if (dialog != null) {
                dialog.setOnDismissListener(this::onDialogDismissed);
                dialog.show();
            }
        }
    }

    public void setupMapContent() {
        if (mapData == null) return;

        // Add topView
        if (mapKey != null) {
            // The top bar is created and wired once, then only refreshed on later rebuilds.
            if (topLayoutFragment == null) {
                Bundle arguments = new Bundle();
                arguments.putString("intent_belsatro_key", mapKey);
                topLayoutFragment = new BelsatroMapTopLayoutFragment();
                topLayoutFragment.setArguments(arguments);
                topLayoutFragment.searchListener = searchListener;
                topLayoutFragment.toggleListener = displayModeListener;
                topLayoutFragment.clearListener = viewToggleListener;
                replaceFragment(R.id.content_map_top_view_container, topLayoutFragment, false, false);
            } else {
                topLayoutFragment.updateContent();
            }
        }

        // Create fragment arguments
        Bundle arguments = new Bundle();
        arguments.putString("intent_belsatro_key", mapKey);

        // Create or reuse map and list fragments
        if (mapFragment == null || listFragment == null) {
            mapFragment = new BelsatroMapFragment();
            listFragment = new BelsatroMapListFragment();
            mapFragment.setArguments(arguments);
            listFragment.setArguments(arguments);
        } else {
            // Clearing the cached data before updateContent makes the reused fragments reload for
            // the current key instead of keeping the old contents.
            mapFragment.mapData = null;
            mapFragment.updateContent();

            listFragment.markers = null;
            listFragment.updateContent();
        }

        // Set fragment listeners
        mapFragment.mapClickListener = mapClickListener;
        mapFragment.markerClickListener = markerSelectListener;
        listFragment.itemClickListener = markerClickListener;

        // Set the starting fragment to screen
        BelsatroMapControlData overlayControls = mapData.getControls();
        // Without controls no content fragment is placed, and the mode, start view and bottom
        // drawer settings keep their earlier values.
        if (overlayControls == null) return;

        this.mapEnabled = overlayControls.isMapEnabled();
        boolean listEnabled = overlayControls.isListEnabled();
        startMode = overlayControls.getStartMode();

        // The list opens first only when startMode is "list" and the list is enabled; every other
        // case falls back to the map, even when the map is disabled.
        if ("list".equals(startMode) && listEnabled) {
            replaceFragment(R.id.content_map_container, listFragment, false, true);
            setViewMode(2);
        } else {
            replaceFragment(R.id.content_map_container, mapFragment, false, true);
            setViewMode(1);
        }

        // Apply top view settings
        if (topLayoutFragment != null) {
            int searchVisibility = overlayControls.isSearchEnabled() ? View.VISIBLE : View.GONE;
            if (topLayoutFragment.searchHelpList != null)
                topLayoutFragment.searchHelpList.setVisibility(searchVisibility);
            // The top bar reports an integer through this listener, which onSortChanged uses as
            // the list's top margin.
            topLayoutFragment.heightListener = this::onSortChanged;
        }

        // Check if bottom drawer
        if (overlayControls.isBottomDrawer()) {
            // A new bottom sheet fragment replaces the container on every rebuild with a drawer,
            // so any marker it showed is dropped.
            bottomSheetFragment = new BelsatroMapBottomSheetFragment();
            replaceFragment(R.id.content_map_bottom_sheet_container, bottomSheetFragment, false, false);

            bottomDrawerEnabled = overlayControls.isBottomDrawer();

            if (bottomSheetFragment != null) {
                bottomSheetFragment.hasNavigation = overlayControls.getIsMarkerNativeNavigationLink();
                bottomSheetFragment.updateContent();
            }
        }


    }

    /**
     * -------------------------------- Event listener methods ----------------------------------------------------------
     */
    public void onDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Forcing a refresh makes loadMapData use a zero update interval; onMarkersLoaded then also
     * fetches all marker pages.
     */
    public void onRefresh() {
        forceRefresh = true;
        loadMapData();
    }

    public void onMapError(int errorCode, String errorMessage) {
        // Clearing the flag makes the next load use the cached interval again.
        forceRefresh = false;
        swipeRefresh.setRefreshing(false);
    }

    public void onMapData(BelsatroMapData data) {
        // A null result is ignored, which leaves the current data and any refresh spinner as they
        // were.
        if (data == null) return;
        mapData = data;

        loadMarkersFromDb(mapKey);
        // The marker read above runs asynchronously, so the content phase starts before the
        // markers arrive.
        startContentPhase();
    }

    public void onMarkersLoaded(List<BelsatroMapMarkerData> result) {
        // The flag is consumed at once, so only the read directly after a fetch skips fetching.
        boolean justFetched = markersJustFetched;
        markersJustFetched = false;
        // Fetches when the store has no markers or a refresh was forced, unless this read follows
        // a fetch; for example, a first launch with an empty store fetches, and the read after the
        // last page shows the markers without fetching again.
        if ((result == null || result.isEmpty() || forceRefresh) && !justFetched) {
            fetchMarkerPage(null);
        }

        // The content is built even while a fetch is running, so an empty list or map can show
        // until the read after the fetch rebuilds it.
        setupMapContent();

        // Reset here, before that reload arrives. The read that follows a fetch never fetches
        // again.
        forceRefresh = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Handles list item taps: a marker with navigation opens its internal URL; otherwise the map
     * is shown and zoomed to the marker, and the bottom sheet shows it when enabled.
     */
    public void onMarkerClicked(BelsatroMapMarkerData selectedMarker) {
        if (selectedMarker == null) return;
        if (selectedMarker.getNavigation() != null) {
            OnBelsatroContentClick.internalUrl(selectedMarker.getNavigation().getInternalUrl()).openContent();
            return;
        }

        // Show the marker on map and change view to it
        if (mapEnabled) {
            // The zoom is set as a ready listener rather than applied now, since the map fragment
            // is only being placed on screen by the next line.
            mapFragment.readyListener = (BelsatroResultListener<Boolean>) aBoolean -> applyMarkerZoom(selectedMarker, aBoolean);
            replaceFragment(R.id.content_map_container, mapFragment, false, true);
            setViewMode(1);
        }

        // Open marker to bottom sheet
        if (bottomDrawerEnabled) {
            bottomSheetFragment.showMarker(selectedMarker);
        }
    }

    /**
     * Handles marker taps on the map, highlighting the marker without switching views.
     */
    public void onMarkerSelected(BelsatroMapMarkerData selectedMarker) {
        // SPECIAL: if the marker has navigation then open content directly
        if (selectedMarker == null) return;
        if (selectedMarker.getNavigation() != null) {
            OnBelsatroContentClick.internalUrl(selectedMarker.getNavigation().getInternalUrl()).openContent();
            return;
        }

        // Highlight the marker on map
        if (mapFragment.mapView != null && !selectedMarker.getPoints().isEmpty()) {
            if (mapFragment.mapView != null && "point".equals(selectedMarker.getType())) {
                BelsatroMapView mapView = mapFragment.mapView;
                // When a different marker was selected before, the map view refreshes that
                // marker's icon before the new one is marked.
                if (mapView.selectedMarkerData != null && !CTextUtils.isSame(selectedMarker.getKey(), mapView.selectedMarkerData.getKey())) {
                    mapView.refreshSelectedMarkerIcon();
                }

                Marker marker = mapView.findPointMarkerByKey(selectedMarker.getKey());
                if (marker != null) {
                    // The selected point marker gets the default marker icon and is remembered, so
                    // the next selection can refresh it.
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                    mapView.selectedMarkerData = selectedMarker;
                }
            }

            // Move the map to marker point
            if (mapFragment.mapData != null && mapFragment.mapData.getControls().isMapMoveEnabled()) {
                BelsatroMapPoint point = selectedMarker.getPoints().first();
                mapFragment.mapView.animateToPoint(point);
            }
        }

        // Show the marker data in bottom sheet
        if (bottomDrawerEnabled) {
            bottomSheetFragment.showMarker(selectedMarker);
        }
    }

    /**
     * Zooms only when the marker has points and the map fragment has both data and a map view;
     * otherwise nothing happens.
     */
    public void applyMarkerZoom(BelsatroMapMarkerData marker, Boolean isMapReady) {
        if (marker != null && !marker.getPoints().isEmpty() && mapFragment.mapData != null && mapFragment.mapView != null) {
            BelsatroMapPoint point = marker.getPoints().first();
            // The marker's own zoom limit is used when set, else the map's
            int zoom = marker.getZoomMax() <= 0 ? mapFragment.mapData.getControls().getZoomMax() : marker.getZoomMax();
            mapFragment.mapView.animateToPointWithZoom(point, (float) zoom);
        }
    }

    public void toggleViewMode(String selectedPage) {
        // Overlays are closed first, which also leaves favourites mode in the top bar.
        hideOverlays();
        // Toggle between map and list
        if (this.viewMode == 1) {
            replaceFragment(R.id.content_map_container, listFragment, false, true);
            setViewMode(2);
        } else {
            replaceFragment(R.id.content_map_container, mapFragment, false, true);
            setViewMode(1);
        }

        swipeRefresh.setEnabled(this.viewMode != 1);
    }

    public void onDisplayModeChanged(Integer selectedMode) {
        if (selectedMode == null) return;

        // The top bar's listMode flag selects favourites only; it is cleared again by
        // hideOverlays.
        boolean show = topLayoutFragment.listMode;
        switch (selectedMode) {
            // Map mode
            default: {
                if (mapFragment.mapView == null) return;
                if (show) mapFragment.loadFavouriteMarkers();
                else mapFragment.mapView.setMarkers(mapFragment.markers);
                break;
            }
            // List mode
            case 2: {
                if (listFragment.markers == null) return;
                if (listFragment.adapter != null) {
                    listFragment.adapter.clear();
                    listFragment.adapter.notifyDataSetChanged();
                }
                // Outside favourites mode the adapter is refilled with every marker; otherwise
                // only markers for which readFavourite returns a value are added, one at a time.
                if (!show) {
                    listFragment.fillAdapter();
                } else {
                    for (BelsatroMapMarkerData data : listFragment.markers) {
                        if (BelsatroMapListFragment.readFavourite(data) != null) {
                            listFragment.adapter.add(data.getKey(), data);
                            listFragment.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the shown markers on both views with the search result, for example after a query
     * narrows the map to its matches.
     */
    public void applyMarkers(List<BelsatroMapMarkerData> result) {
        if (result == null || listFragment == null || mapFragment == null) return;

        // The map markers are replaced only once the map view exists; before that the map fragment
        // keeps its own markers.
        if (mapFragment.mapView != null) {
            mapFragment.markers.clear();
            if (mapFragment.mapView != null) {
                mapFragment.mapView.removeAllOverlays();
            }
            mapFragment.markers.clear();
            mapFragment.markers.addAll(result);
            mapFragment.mapView.setMarkers(mapFragment.markers);
        }

        if (listFragment.adapter != null && listFragment.markers != null) {
            listFragment.markers.clear();
            if (listFragment.adapter != null) {
                listFragment.adapter.clear();
                listFragment.adapter.notifyDataSetChanged();
            }
        }
        // The list takes the result list itself as its markers and is refilled from it, whether or
        // not its adapter existed before.
        listFragment.markers = result;
        listFragment.fillAdapter();

        if (bottomSheetFragment != null) {
            bottomSheetFragment.setExpanded(false);
        }
    }

    public void onSortChanged(Integer margin) {
        // The integer from the top bar's height listener becomes the list's top margin, and the
        // list fragment is refreshed to apply it.
        listFragment.topMargin = margin;
        listFragment.updateContent();
    }

    /**
     * Called for map taps and before each view toggle.
     */
    public void hideOverlays() {
        // Collapse the bottom sheet, hide the keyboard and reset the top bar toggle
        if (bottomDrawerEnabled && bottomSheetFragment != null) {
            bottomSheetFragment.setExpanded(false);
        }
        if (topLayoutFragment != null) {
            if (topLayoutFragment.searchView != null) BelsatroUtil.text().toggleKeyboard(topLayoutFragment.searchView.editText, false);
            if (topLayoutFragment.listMode) {
                // Favourites mode is cleared and the button restyled here, but the shown markers
                // are not reloaded.
                topLayoutFragment.listMode = false;
                topLayoutFragment.favouritesButton.applyStateStyle(false, R.color.yellow, R.color.belsatro_gray);
            }
        }
    }
}

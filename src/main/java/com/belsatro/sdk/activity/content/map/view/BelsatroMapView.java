/*
 * Draws a list of map items (points, polylines, circles and polygons) onto a Google map, and turns
 * taps on them back into the matching item data for a listener. Work that needs the map goes
 * through whenMapReady. That method runs the work at once if the map is ready, or queues it until
 * onMapReady drains the queue. setMarkers replaces the data, removes the old overlays and redraws
 * them; point icons load asynchronously, and a generation counter drops any icon that arrives
 * after a newer redraw. Each overlay is tagged with its item key and recorded in overlays with a
 * zoom range, and updateOverlayVisibility applies that range whenever the camera stops.
 */
package com.belsatro.sdk.activity.content.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import mapmarker.MarkerIconLoader;
import mapmarker.OverlayEntry;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroNonNullResultListener;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

// Custom view class for maps functionality
public class BelsatroMapView extends MapView {
    /**
     * Receives the item data whose key matches a tapped point, circle, polygon or polyline; while
     * it is null, taps are looked up but go nowhere.
     */
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    /**
     * Receives the coordinate of each map tap; it is read at tap time, so replacing it later takes
     * effect at once.
     */
    public BelsatroResultListener<LatLng> mapClickListener;

    /**
     * Null until onMapReady runs; whenMapReady and updateOverlayVisibility use this null check to
     * tell whether the map exists yet.
     */
    public GoogleMap map;
    /**
     * Zoom that moveToStartPoint uses for the camera; applyMapControls sets it from the controls'
     * start zoom just before the first camera move.
     */
    public int currentZoom = 0;

    public BelsatroMapData mapData = null;
    /**
     * The current item data, replaced as a whole by setMarkers; notifyMarkerClick searches it by
     * key to turn an overlay tag back into data.
     */
    public final ArrayList<BelsatroMapMarkerData> markerDataList = new ArrayList<>();
    /**
     * Read only by refreshSelectedMarkerIcon here, which reloads the icon of the marker with this
     * key.
     */
    public BelsatroMapMarkerData selectedMarkerData;

    /**
     * Every overlay now on the map, with its type string and zoom range; removeAllOverlays,
     * updateOverlayVisibility and findPointMarkerByKey all walk it.
     */
    public final ArrayList<OverlayEntry> overlays = new ArrayList<>();

    /**
     * Counts removeAllOverlays calls. Point icons that finish loading after a later call are dropped.
     */
    private int markerGeneration = 0;

    /**
     * Serves both as the queue of work waiting for the map and as the lock that whenMapReady and
     * onMapReady share.
     */
    public final ArrayList<BelsatroNonNullResultListener<GoogleMap>> pendingMapReadyListeners = new ArrayList<>();

    /**
     * Cleared by the first applyMapControls run that finds controls, so the camera jumps to the
     * start point only once; later runs only update the UI settings.
     */
    public boolean initialFocusPending = true;
    /**
     * Map-wide style taken from mapData; each overlay adds it as the parent style at index 0 of
     * its style engine.
     */
    public BelsatroStyle style;

    public BelsatroMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The map arrives later through onMapReady; until then, work passed to whenMapReady is
        // queued.
        getMapAsync(this::onMapReady);
    }

    public final void onMapReady(GoogleMap map) {
        QLog.d("C-MapView", "onMapReady mapview");
        // Assigned before the queue is drained so that queued work calling whenMapReady again
        // (applyMapControls calls moveToStartPoint) runs at once under the same reentrant monitor,
        // instead of being appended to the list being iterated.
        this.map = map;
        synchronized (pendingMapReadyListeners) {
            for (BelsatroNonNullResultListener<GoogleMap> listener : pendingMapReadyListeners) {
                listener.onResult(this.map);
            }
            pendingMapReadyListeners.clear();
        }
        // Each overlay kind has its own listener, and each one forwards the overlay's String tag
        // to notifyMarkerClick; camera idle reruns the zoom-based visibility rules.
        this.map.setOnMarkerClickListener(onMarkerClickListener);
        this.map.setOnPolylineClickListener(onInfoWindowClickListener);
        this.map.setOnPolygonClickListener(onMarkerDragListener);
        this.map.setOnCircleClickListener(onOverlayClickListener);
        this.map.setOnMapClickListener(onMapClickListener);
        this.map.setOnCameraIdleListener(onCameraChangeListener);
    }

    public void setMapData(BelsatroMapData mapData) {
        // A null argument keeps the previous data and style untouched.
        if (mapData == null) {
            return;
        }
        this.mapData = mapData;
        this.style = mapData.getStyle();
    }

    /**
     * Listener for marker click events
     *
     * @param markerClickListener The listener to attach
     */
    public void setMarkerClickListener(BelsatroResultListener<BelsatroMapMarkerData> markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    /**
     * Listener for map click event
     *
     * @param mapClickListener The listener to attach
     */
    public void setOnMapClickListener(BelsatroResultListener<LatLng> mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public final void applyMapControls() {
        if (mapData == null) {
            return;
        }
        // mapData is read inside the lambda, so if the map is not ready yet, the data current when
        // onMapReady fires is applied, not the data current at this call.
        whenMapReady(map -> {
            QLog.d("C-MapView", "marker control");
            BelsatroMapControlData mapControl = mapData.getControls();
            if (mapControl != null) {
                // Must come before moveToStartPoint, which builds its camera update from
                // currentZoom; both zoom gestures and zoom buttons follow the single isZoomEnabled
                // flag.
                currentZoom = mapControl.getZoomStart();
                UiSettings settings = map.getUiSettings();
                map.setMinZoomPreference(mapControl.getZoomMin());
                map.setMaxZoomPreference(mapControl.getZoomMax());
                settings.setScrollGesturesEnabled(mapControl.isMapMoveEnabled());
                settings.setMapToolbarEnabled(mapControl.isNativeToolbar());
                settings.setZoomGesturesEnabled(mapControl.isZoomEnabled());
                settings.setZoomControlsEnabled(mapControl.isZoomEnabled());

                // When controls are null, none of this runs, so the start point is not applied and
                // the flag stays true for a later call.
                if (initialFocusPending) {
                    moveToStartPoint(mapData.getStartPoint());
                    initialFocusPending = false;
                }
            }
        });
    }

    public final void removeAllOverlays() {
        // An entry is removed from the map only when its type string and its object class agree;
        // the list is then cleared whatever the outcome.
        for (OverlayEntry entry : overlays) {
            switch (entry.type) {
                case "point":
                    if (entry.overlay instanceof Marker) {
                        ((Marker) entry.overlay).remove();
                    }
                    break;
                case "circle":
                    if (entry.overlay instanceof Circle) {
                        ((Circle) entry.overlay).remove();
                    }
                    break;
                case "polygon":
                    if (entry.overlay instanceof Polygon) {
                        ((Polygon) entry.overlay).remove();
                    }
                    break;
                case "polyline":
                    if (entry.overlay instanceof Polyline) {
                        ((Polyline) entry.overlay).remove();
                    }
                    break;
            }
        }
        overlays.clear();
        // Invalidates icon loads started earlier: addPointMarker captured the old value, so a load
        // begun at generation 3 is discarded once this makes it 4.
        markerGeneration++;
    }

    public final void moveToStartPoint(BelsatroMapPoint point) {
        // Uses the configured currentZoom rather than the camera's zoom, and the point's
        // coordinates are read when the lambda runs.
        whenMapReady(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(), point.getLon()), currentZoom)));
    }

    public final void animateToPoint(BelsatroMapPoint point) {
        // Keeps the camera's present zoom and animates only the position change.
        whenMapReady(map -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(), point.getLon()), map.getCameraPosition().zoom)));
    }

    public final void animateToPointWithZoom(BelsatroMapPoint point, Float requestZoom) {
        whenMapReady(map -> {
            // A null zoom keeps the camera's present zoom; the camera jumps with moveCamera rather
            // than animating.
            float fZoom = requestZoom == null ? map.getCameraPosition().zoom : requestZoom;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(), point.getLon()), fZoom));
        });
    }

    public final void whenMapReady(BelsatroNonNullResultListener<GoogleMap> listener) {
        // Synchronize just to make sure that ready listener is added to pending list only when map isn't ready
        // and emitted to listeners to avoid missing onMapReady listeners.
        synchronized (pendingMapReadyListeners) {
            // The listener runs on the calling thread when the map exists; otherwise it runs later
            // inside onMapReady, in registration order.
            if (map != null) {
                listener.onResult(map);
            } else {
                pendingMapReadyListeners.add(listener);
            }
        }
    }

    /**
     * Sets markers data for map markers
     *
     * @param markers The markers to set to the map
     */
    @SuppressWarnings("unchecked")
    public final void setMarkers(List markers) {
        // A null list leaves the current items and overlays alone, while an empty list clears
        // them.
        if (markers == null) {
            return;
        }

        // The data list is swapped immediately, even before the map is ready, so taps resolve
        // against the new data. The old overlays are removed, and the generation is bumped, before
        // any new one is drawn.
        markerDataList.clear();
        markerDataList.addAll(markers);
        removeAllOverlays();
        whenMapReady(given -> addMarkersToMap(markers, given));
    }

    @SuppressWarnings("unchecked")
    public final void addMarkersToMap(List list, GoogleMap given) {
        // Elements are cast unchecked, and unknown type strings are skipped. Points join overlays
        // only after their icon loads, so overlays can end up in a different order from the input.
        for (BelsatroMapMarkerData md : (List<BelsatroMapMarkerData>) list) {
            switch (md.getType()) {
                case "point":
                    addPointMarker(given, md);
                    break;
                case "polyline": {
                    // Without a map this item is skipped and the loop continues with the next one.
                    if (given == null) {
                        continue;
                    }

                    BelsatroStyle style = md.getStyle();
                    StyleUtilEngine engine = BelsatroUtil.style();
                    List<BelsatroMapPoint> points = new ArrayList<>();
                    engine.setStyle(style);
                    List<BelsatroMapPoint> dataP = md.getPoints();
                    // An empty points list draws a polyline with no vertices.
                    if (!dataP.isEmpty()) {
                        points.clear();
                        points.addAll(dataP);
                    }
                    engine.addParentStyle(0, this.style);
                    // The engine supplies stroke width and alpha, called with 2 and 0.1f
                    // respectively.
                    int strokeWidth = engine.getSize(2);
                    float alpha = engine.getAlpha(0.1f);
                    int pColor = engine.getBackgroundColor();
                    // A background color of -1 is replaced with belsatro_primary_dark; the chosen
                    // alpha is then applied to it.
                    if (pColor == -1) {
                        pColor = BelsatroSettings.getColor(R.color.belsatro_primary_dark);
                    }
                    pColor = BelsatroUtil.color().adjustAlpha(pColor, alpha);
                    PolylineOptions options = new PolylineOptions().clickable(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        LatLng latLng = new LatLng(point.getLat(), point.getLon());
                        latLngs.add(latLng);
                    }
                    // The joint type 2 is JointType.ROUND; with the round caps, ends and corners
                    // are drawn rounded.
                    Polyline pl = given.addPolyline(options.addAll(latLngs)
                            .color(pColor)
                            .startCap(new RoundCap())
                            .endCap(new RoundCap())
                            .jointType(2).width(strokeWidth));

                    // The tag carries the item key back to the click listeners. Zoom limits of 0
                    // mean unset and are resolved in updateOverlayVisibility.
                    pl.setTag(md.getKey());
                    OverlayEntry entry = new OverlayEntry("polyline", pl);
                    entry.minZoom = md.getZoomMin();
                    entry.maxZoom = md.getZoomMax();
                    overlays.add(entry);
                    break;
                }
                case "circle": {
                    if (given == null) {
                        continue;
                    }

                    StyleUtilEngine engine = BelsatroUtil.style();

                    List<BelsatroMapPoint> points = new ArrayList<>();
                    engine.setStyle(md.getStyle());
                    engine.addParentStyle(0, this.style);

                    List<BelsatroMapPoint> dataP = md.getPoints();
                    if (!dataP.isEmpty()) {
                        points.clear();
                        points.addAll(dataP);
                    }
                    // Passed to CircleOptions.radius, which is in meters.
                    int radius = md.getRadius();
                    float alpha = engine.getAlpha(0.1f);
                    int strokeWidth = engine.getSize(2);

                    // The fill is the primary color with alpha applied and the stroke is the
                    // secondary color as-is; each call is given Color.BLACK.
                    int pColorP = engine.getPrimaryColor(Color.BLACK);
                    int pColorS = engine.getSecondaryColor(Color.BLACK);

                    int pColor = BelsatroUtil.color().adjustAlpha(pColorP, alpha);
                    // The center is the first point, so a circle item needs at least one point.
                    Circle pg = given.addCircle(new CircleOptions()
                            .clickable(true)
                            .radius(radius)
                            .center(new LatLng(points.get(0).getLat(), points.get(0).getLon()))
                            .fillColor(pColor).strokeColor(pColorS).strokeWidth(strokeWidth));
                    pg.setTag(md.getKey());
                    OverlayEntry entry = new OverlayEntry("circle", pg);
                    entry.minZoom = md.getZoomMin();
                    entry.maxZoom = md.getZoomMax();
                    overlays.add(entry);
                    break;
                }
                case "polygon": {
                    if (given == null) {
                        continue;
                    }

                    StyleUtilEngine engine = BelsatroUtil.style();

                    List<BelsatroMapPoint> points = new ArrayList<>();
                    engine.setStyle(md.getStyle());

                    List<BelsatroMapPoint> dataP = md.getPoints();
                    if (!dataP.isEmpty()) {
                        points.clear();
                        points.addAll(dataP);
                    }
                    engine.addParentStyle(0, this.style);

                    int strokeWidth = engine.getSize(2);
                    float alpha = engine.getAlpha(0.1f);

                    // Polygon fill starts from primary and stroke from primary_dark, each passed
                    // to the engine, which returns the color to use.
                    int defPColor = BelsatroSettings.getColor(R.color.belsatro_primary);
                    int pColorP = engine.getPrimaryColor(defPColor);
                    int pColorS = engine.getSecondaryColor(BelsatroSettings.getColor(R.color.belsatro_primary_dark));

                    int pColor = BelsatroUtil.color().adjustAlpha(pColorP, alpha);
                    PolygonOptions options = new PolygonOptions().clickable(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        LatLng latLng = new LatLng(point.getLat(), point.getLon());
                        latLngs.add(latLng);
                    }
                    Polygon pg = given.addPolygon(options.addAll(latLngs)
                            .fillColor(pColor)
                            .strokeColor(pColorS)
                            .strokeWidth(strokeWidth)
                            .strokeJointType(2));
                    pg.setTag(md.getKey());
                    OverlayEntry entry = new OverlayEntry("polygon", pg);
                    entry.minZoom = md.getZoomMin();
                    entry.maxZoom = md.getZoomMax();
                    overlays.add(entry);
                    break;
                }
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // On touch down the parent is asked not to intercept for the rest of the gesture, so a
        // scrolling container does not take over map pans; super's result is still returned.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    public final void addPointMarker(@Nullable GoogleMap given, BelsatroMapMarkerData md) {
        if (given == null) {
            return;
        }

        // Captured now and compared when the icon arrives, because a removeAllOverlays in between
        // means this item belongs to an outdated set.
        final int generation = markerGeneration;
        // The callback reposts through runOnUiThread and adds the marker only if no removal has
        // happened since; otherwise the icon is dropped and no marker is created.
        BelsatroResultListener<Bitmap> listener = bitmap -> BelsatroWorkService.runOnUiThread(() -> {
            if (generation == markerGeneration) {
                addPointMarkerWithIcon(given, md, bitmap);
            }
        });
        MarkerIconLoader loader = new MarkerIconLoader(md);
        loader.listener = listener;
        loader.load();
    }

    public final void addPointMarkerWithIcon(@NonNull GoogleMap given, BelsatroMapMarkerData md, Bitmap bitmap) {
        StyleUtilEngine engine = BelsatroUtil.style();

        List<BelsatroMapPoint> points = new ArrayList<>();

        List<BelsatroMapPoint> dataP = md.getPoints();
        if (!dataP.isEmpty()) {
            points.clear();
            points.addAll(dataP);
        }
        engine.addParentStyle(0, this.style);
        engine.setStyle(md.getStyle());

        // The marker sits at the first point, so a point item needs at least one point.
        MarkerOptions options = new MarkerOptions().position(new LatLng(points.get(0).getLat(), points.get(0).getLon()));
        // When the icon fails to load (null bitmap), the default marker is used, so the point
        // still appears.
        if (bitmap != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            QLog.d("C-MapMarkerOption", "marker icon is null");
            options.icon(BitmapDescriptorFactory.defaultMarker());
        }

        Marker overlay = given.addMarker(options);
        // The entry is registered and visibility reapplied at once, so a marker that arrives after
        // the last camera idle still respects its zoom range.
        if (overlay != null) {
            overlay.setTag(md.getKey());
            OverlayEntry entry = new OverlayEntry("point", overlay);
            entry.minZoom = md.getZoomMin();
            entry.maxZoom = md.getZoomMax();
            this.overlays.add(entry);
            updateOverlayVisibility();
        }
    }

    public final GoogleMap.OnMarkerClickListener onMarkerClickListener = marker -> {
        Object tag = marker.getTag();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
        // Returning true consumes the tap, so the map skips its default behaviour of centering the
        // camera and opening an info window.
        return true;
    };

    /**
     * Handles polyline taps by forwarding the polyline's String tag as an item key.
     */
    public final GoogleMap.OnPolylineClickListener onInfoWindowClickListener = marker -> {
        Object tag = marker.getTag();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    /**
     * Handles polygon taps by forwarding the polygon's String tag as an item key.
     */
    public final GoogleMap.OnPolygonClickListener onMarkerDragListener = marker -> {
        Object tag = marker.getTag();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    /**
     * Handles circle taps by forwarding the circle's String tag as an item key.
     */
    public final GoogleMap.OnCircleClickListener onOverlayClickListener = marker -> {
        Object tag = marker.getTag();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    /**
     * Runs whenever the camera stops moving, so zoom changes from gestures or code re-filter the
     * overlays.
     */
    public final GoogleMap.OnCameraIdleListener onCameraChangeListener = this::updateOverlayVisibility;

    public final GoogleMap.OnMapClickListener onMapClickListener = latLng -> {
        // Copied into a local so the null check and the call see the same listener, even if the
        // field is reassigned in between.
        BelsatroResultListener<LatLng> mapClickListener = this.mapClickListener;
        if (mapClickListener != null) {
            mapClickListener.onResult(latLng);
        }
    };

    public final void updateOverlayVisibility() {
        if (map == null) {
            return;
        }
        QLog.d("C-MapView", "Zoom change %f", map.getCameraPosition().zoom);
        float zoom = map.getCameraPosition().zoom;
        // Without map data there are no controls to fill unset bounds, so visibility is left
        // unchanged.
        if (mapData == null) {
            return;
        }

        for (OverlayEntry entry : overlays) {
            BelsatroMapControlData mapControl = mapData.getControls();

            boolean show = true;

            // Both bounds of 0 mean the overlay is visible at every zoom.
            if (entry.minZoom == 0 && entry.maxZoom == 0) {
                // no rules, show always
            } else {
                // A single 0 bound is filled from the controls and written back into the entry, so
                // later passes skip this. Example: min 12, max 0, controls max 20 gives range 12
                // to 20; zoom 11.5 hides the overlay and zoom 20 shows it, both ends inclusive.
                if (entry.minZoom == 0) {
                    entry.minZoom = mapControl.getZoomMin();
                }
                if (entry.maxZoom == 0) {
                    entry.maxZoom = mapControl.getZoomMax();
                }
                show = (zoom >= entry.minZoom) && (zoom <= entry.maxZoom);
            }

            switch (entry.type) {
                case "point":
                    if (entry.overlay instanceof Marker) {
                        ((Marker) entry.overlay).setVisible(show);
                    }
                    break;
                case "circle":
                    if (entry.overlay instanceof Circle) {
                        Circle overlay = (Circle) entry.overlay;
                        overlay.setVisible(show);
                        // Shapes also stop being clickable while hidden, so taps on their area do
                        // not reach the click listeners.
                        overlay.setClickable(show);
                    }
                    break;
                case "polygon":
                    if (entry.overlay instanceof Polygon) {
                        Polygon overlay = (Polygon) entry.overlay;
                        overlay.setVisible(show);
                        overlay.setClickable(show);
                    }
                    break;
                case "polyline":
                    if (entry.overlay instanceof Polyline) {
                        Polyline overlay = (Polyline) entry.overlay;
                        overlay.setVisible(show);
                        overlay.setClickable(show);
                    }
                    break;
            }
        }
    }

    public final void notifyMarkerClick(String markerKey) {
        if (markerKey == null) {
            return;
        }

        BelsatroMapMarkerData data = null;

        // Linear search where the first item with an equal key wins; each item's key must be
        // non-null, since equals is called on it.
        List<BelsatroMapMarkerData> list = markerDataList;
        if (list != null) {
            for (BelsatroMapMarkerData item : list) {
                if (item.getKey().equals(markerKey)) {
                    data = item;
                    break;
                }
            }
        }

        // An unknown key, or no listener, ends quietly with no callback.
        if (data != null && markerClickListener != null) {
            markerClickListener.onResult(data);
        }
    }

    public final Marker findPointMarkerByKey(String key) {
        if (key == null) {
            return null;
        }

        Marker result = null;
        // The loop does not break, so when two markers share a key, the last one in overlays is
        // returned; entries that are not markers are ignored.
        for (OverlayEntry entry : overlays) {
            Object o = entry.overlay;
            Marker marker = o instanceof Marker ? (Marker) o : null;
            if (marker != null) {
                if (CTextUtils.isSame((String) marker.getTag(), key)) {
                    result = marker;
                }
            }
        }
        return result;
    }

    public final void refreshSelectedMarkerIcon() {
        if (selectedMarkerData == null) {
            return;
        }

        // Looked up before the load starts; if no marker matches, the load still runs but its
        // bitmap is discarded.
        Marker marker = findPointMarkerByKey(selectedMarkerData.getKey());

        // No generation check happens here, and a null bitmap leaves the marker's current icon in
        // place.
        BelsatroResultListener<Bitmap> listener = bitmap -> BelsatroWorkService.runOnUiThread(() -> {
            if (bitmap != null && marker != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        });
        MarkerIconLoader loader = new MarkerIconLoader(selectedMarkerData);
        loader.listener = listener;
        loader.load();
    }
}

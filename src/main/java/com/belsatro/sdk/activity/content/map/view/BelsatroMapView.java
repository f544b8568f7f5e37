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

import k3.b_2;
import k3.c_2;
import k3.d_2;
import k3.i_2;

import m3.f_2;
import m3.g_2;
import m3.j_2;
import m3.k_2;
import m3.n_2;
import m3.o_2;
import m3.p_2;
import m3.q_2;
import m3.r_2;

// Custom view class for maps functionality
public class BelsatroMapView extends d_2 {
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    public BelsatroResultListener<LatLng> mapClickListener;

    public c_2 map;
    /**
     * Set only from the controls' zoomStart. It stays 0 until applyMapControls finds controls.
     */
    public int currentZoom = 0;

    public BelsatroMapData mapData = null;
    public final ArrayList<BelsatroMapMarkerData> markerDataList = new ArrayList<>();
    public BelsatroMapMarkerData selectedMarkerData;

    public final ArrayList<OverlayEntry> overlays = new ArrayList<>();

    /**
     * Guarded by its own monitor. It is emptied once the map is ready.
     */
    public final ArrayList<BelsatroNonNullResultListener<c_2>> pendingMapReadyListeners = new ArrayList<>();

    public boolean initialFocusPending = true;
    public BelsatroStyle style;

    public BelsatroMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        a(this::onMapReady);
    }

    public final void onMapReady(c_2 map) {
        QLog.d("C-MapView", "onMapReady mapview");
        this.map = map;
        // The map field is assigned before this lock is taken. A concurrent whenMapReady call
        // either queues before the drain or sees the map and runs directly, so no listener is
        // lost. A listener that calls whenMapReady re-enters this reentrant lock, finds the map
        // set and runs immediately, so the list is never modified while it is being iterated.
        synchronized (pendingMapReadyListeners) {
            for (BelsatroNonNullResultListener<c_2> listener : pendingMapReadyListeners) {
                listener.onResult(this.map);
            }
            pendingMapReadyListeners.clear();
        }
        // Event handlers are attached only after every queued listener has run.
        this.map.n(onMarkerClickListener);
        this.map.p(onInfoWindowClickListener);
        this.map.o(onMarkerDragListener);
        this.map.l(onOverlayClickListener);
        this.map.m(onMapClickListener);
        this.map.k(onCameraChangeListener);
    }

    /**
     * A null argument keeps the previous data and style.
     */
    public void setMapData(BelsatroMapData mapData) {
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

    /**
     * Does nothing until setMapData has received non-null data.
     */
    public final void applyMapControls() {
        if (mapData == null) {
            return;
        }
        // The lambda reads the mapData field when it runs, so data set before the map is ready is
        // the data that gets applied.
        whenMapReady(map -> {
            QLog.d("C-MapView", "marker control");
            BelsatroMapControlData mapControl = mapData.getControls();
            if (mapControl != null) {
                currentZoom = mapControl.getZoomStart();
                i_2 settings = map.g();
                map.j(mapControl.getZoomMin());
                map.i(mapControl.getZoomMax());
                settings.b(mapControl.isMapMoveEnabled());
                settings.a(mapControl.isNativeToolbar());
                settings.d(mapControl.isZoomEnabled());
                settings.c(mapControl.isZoomEnabled());

                // The start point is applied only the first time controls are found, so later
                // calls keep the current camera. currentZoom is assigned above first because
                // moveToStartPoint reads it. If there are no controls, the flag stays set.
                if (initialFocusPending) {
                    moveToStartPoint(mapData.getStartPoint());
                    initialFocusPending = false;
                }
            }
        });
    }

    public final void removeAllOverlays() {
        for (OverlayEntry entry : overlays) {
            switch (entry.type) {
                case "point":
                    if (entry.overlay instanceof j_2) {
                        ((j_2) entry.overlay).b();
                    }
                    break;
                case "circle":
                    if (entry.overlay instanceof f_2) {
                        ((f_2) entry.overlay).b();
                    }
                    break;
                case "polygon":
                    if (entry.overlay instanceof n_2) {
                        ((n_2) entry.overlay).b();
                    }
                    break;
                case "polyline":
                    if (entry.overlay instanceof p_2) {
                        ((p_2) entry.overlay).b();
                    }
                    break;
            }
        }
    }

    public final void moveToStartPoint(BelsatroMapPoint point) {
        whenMapReady(map -> map.h(b_2.a(new LatLng(point.getLat(), point.getLon()), currentZoom)));
    }

    public final void animateToPoint(BelsatroMapPoint point) {
        // Keeps the current zoom level.
        whenMapReady(map -> map.e(b_2.a(new LatLng(point.getLat(), point.getLon()), map.f().b)));
    }

    public final void animateToPointWithZoom(BelsatroMapPoint point, Float requestZoom) {
        whenMapReady(map -> {
            // A null zoom keeps the current zoom level.
            float fZoom = requestZoom == null ? map.f().b : requestZoom;
            map.h(b_2.a(new LatLng(point.getLat(), point.getLon()), fZoom));
        });
    }

    /**
     * Runs the listener at once on the calling thread if the map is already set. Otherwise it is
     * queued and runs once from onMapReady, in the order it was added.
     */
    public final void whenMapReady(BelsatroNonNullResultListener<c_2> listener) {
        // Synchronize just to make sure that ready listener is added to pending list only when map isn't ready
        // and emitted to listeners to avoid missing onMapReady listeners.
        synchronized (pendingMapReadyListeners) {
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
        // A null list leaves the current markers in place. Old overlays are removed before the new
        // ones are queued for adding.
        if (markers == null) {
            return;
        }

        markerDataList.clear();
        markerDataList.addAll(markers);
        removeAllOverlays();
        whenMapReady(given -> addMarkersToMap(markers, given));
    }

    @SuppressWarnings("unchecked")
    public final void addMarkersToMap(List list, c_2 given) {
        // Unknown marker types are ignored. With no map, shape entries are skipped by continuing
        // the loop.
        for (BelsatroMapMarkerData md : (List<BelsatroMapMarkerData>) list) {
            switch (md.getType()) {
                case "point":
                    addPointMarker(given, md);
                    break;
                case "polyline": {
                    if (given == null) {
                        continue;
                    }

                    BelsatroStyle style = md.getStyle();
                    StyleUtilEngine engine = BelsatroUtil.style();
                    List<BelsatroMapPoint> points = new ArrayList<>();
                    engine.setStyle(style);
                    List<BelsatroMapPoint> dataP = md.getPoints();
                    if (!dataP.isEmpty()) {
                        points.clear();
                        points.addAll(dataP);
                    }
                    // The view-wide style from setMapData is the parent at index 0. It stays null
                    // until setMapData has received data.
                    engine.addParentStyle(0, this.style);
                    int strokeWidth = engine.getSize(2);
                    float alpha = engine.getAlpha(0.1f);
                    int pColor = engine.getBackgroundColor();
                    // -1 is the int value of opaque white (0xFFFFFFFF), so an explicit white
                    // background is also replaced by the primary dark colour.
                    if (pColor == -1) {
                        pColor = BelsatroSettings.getColor(R.color.belsatro_primary_dark);
                    }
                    pColor = BelsatroUtil.color().adjustAlpha(pColor, alpha);
                    q_2 options = new q_2().L(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        LatLng latLng = new LatLng(point.getLat(), point.getLon());
                        latLngs.add(latLng);
                    }
                    p_2 pl = given.d(options.K(latLngs)
                            .M(pColor)
                            .a0(new r_2())
                            .N(new r_2())
                            .Z(2).b0(strokeWidth));

                    pl.d(md.getKey());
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
                    int radius = md.getRadius();
                    float alpha = engine.getAlpha(0.1f);
                    int strokeWidth = engine.getSize(2);

                    // Circles fall back to black for both colours, while polygons fall back to the
                    // theme primary colours.
                    int pColorP = engine.getPrimaryColor(Color.BLACK);
                    int pColorS = engine.getSecondaryColor(Color.BLACK);

                    int pColor = BelsatroUtil.color().adjustAlpha(pColorP, alpha);
                    // A circle needs at least one point. The first point is the centre, and an
                    // empty point list throws IndexOutOfBoundsException.
                    f_2 pg = given.a(new g_2()
                            .L(true)
                            .W(radius)
                            .K(new LatLng(points.get(0).getLat(), points.get(0).getLon()))
                            .M(pColor).X(pColorS).Y(strokeWidth));
                    pg.d(md.getKey());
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

                    int defPColor = BelsatroSettings.getColor(R.color.belsatro_primary);
                    int pColorP = engine.getPrimaryColor(defPColor);
                    int pColorS = engine.getSecondaryColor(BelsatroSettings.getColor(R.color.belsatro_primary_dark));

                    int pColor = BelsatroUtil.color().adjustAlpha(pColorP, alpha);
                    o_2 options = new o_2().L(true);
                    List<LatLng> latLngs = new ArrayList<>();
                    for (BelsatroMapPoint point : points) {
                        LatLng latLng = new LatLng(point.getLat(), point.getLon());
                        latLngs.add(latLng);
                    }
                    n_2 pg = given.c(options.K(latLngs)
                            .M(pColor)
                            .X(pColorS)
                            .Z(strokeWidth)
                            .Y(2));
                    pg.d(md.getKey());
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
        // On ACTION_DOWN, ask the parents not to intercept this gesture so that a scrolling
        // container does not take map pans. Android clears the request when the gesture ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    public final void addPointMarker(@Nullable c_2 given, BelsatroMapMarkerData md) {
        if (given == null) {
            return;
        }

        // The icon loads asynchronously, so point overlays are added later than shapes and not in
        // list order. A null bitmap falls back to the default icon.
        BelsatroResultListener<Bitmap> listener = bitmap -> BelsatroWorkService.runOnUiThread(() -> addPointMarkerWithIcon(given, md, bitmap));
        MarkerIconLoader loader = new MarkerIconLoader(md);
        loader.listener = listener;
        loader.load();
    }

    public final void addPointMarkerWithIcon(@NonNull c_2 given, BelsatroMapMarkerData md, Bitmap bitmap) {
        StyleUtilEngine engine = BelsatroUtil.style();

        List<BelsatroMapPoint> points = new ArrayList<>();

        List<BelsatroMapPoint> dataP = md.getPoints();
        if (!dataP.isEmpty()) {
            points.clear();
            points.addAll(dataP);
        }
        engine.addParentStyle(0, this.style);
        engine.setStyle(md.getStyle());

        // As with circles, the first point is the marker position and an empty list throws. This
        // runs on the UI thread after the icon has loaded.
        k_2 options = new k_2().Y(new LatLng(points.get(0).getLat(), points.get(0).getLon()));
        if (bitmap != null) {
            options.U(m3.c_2.b(bitmap));
        } else {
            QLog.d("C-MapMarkerOption", "marker icon is null");
            options.U(m3.c_2.a());
        }

        j_2 overlay = given.b(options);
        // Only non-null overlays are tracked.
        if (overlay != null) {
            overlay.d(md.getKey());
            OverlayEntry entry = new OverlayEntry("point", overlay);
            entry.minZoom = md.getZoomMin();
            entry.maxZoom = md.getZoomMax();
            this.overlays.add(entry);
        }
    }

    /**
     * All overlay handlers route through the String tag. Any other tag is ignored.
     */
    public final c_2.d_2 onMarkerClickListener = marker -> {
        Object tag = marker.a();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
        return true;
    };

    public final c_2.f_2 onInfoWindowClickListener = marker -> {
        Object tag = marker.a();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    public final c_2.e_2 onMarkerDragListener = marker -> {
        Object tag = marker.a();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    public final c_2.b_2 onOverlayClickListener = marker -> {
        Object tag = marker.a();
        if (tag instanceof String) {
            notifyMarkerClick((String) tag);
        }
    };

    public final c_2.a_2 onCameraChangeListener = this::updateOverlayVisibility;

    public final c_2.c_3 onMapClickListener = latLng -> {
        BelsatroResultListener<LatLng> mapClickListener = this.mapClickListener;
        if (mapClickListener != null) {
            mapClickListener.onResult(latLng);
        }
    };

    /**
     * Zoom rules per entry: 0/0 means always shown. If only one bound is 0, it is filled from the
     * map controls and written back into the entry, so later control changes do not reach it. Both
     * bounds are inclusive. Example: minZoom 10, maxZoom 0 and a control max of 18 show the
     * overlay for zoom 10 through 18. Entries with exactly one bound set need
     * mapData.getControls() to be non-null.
     */
    public final void updateOverlayVisibility() {
        if (map == null) {
            return;
        }
        QLog.d("C-MapView", "Zoom change %f", map.f().b);
        float zoom = map.f().b;
        if (mapData == null) {
            return;
        }

        for (OverlayEntry entry : overlays) {
            BelsatroMapControlData mapControl = mapData.getControls();

            boolean show = true;

            if (entry.minZoom == 0 && entry.maxZoom == 0) {
                // no rules, show always
            } else {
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
                    if (entry.overlay instanceof j_2) {
                        ((j_2) entry.overlay).e(show);
                    }
                    break;
                case "circle":
                    if (entry.overlay instanceof f_2) {
                        f_2 overlay = (f_2) entry.overlay;
                        overlay.e(show);
                        overlay.c(show);
                    }
                    break;
                case "polygon":
                    if (entry.overlay instanceof n_2) {
                        n_2 overlay = (n_2) entry.overlay;
                        overlay.e(show);
                        overlay.c(show);
                    }
                    break;
                case "polyline":
                    if (entry.overlay instanceof p_2) {
                        p_2 overlay = (p_2) entry.overlay;
                        overlay.e(show);
                        overlay.c(show);
                    }
                    break;
            }
        }
    }

    /**
     * Looks the key up in markerDataList, which always holds the list from the latest setMarkers.
     * The first match wins, and every item needs a non-null key.
     */
    public final void notifyMarkerClick(String markerKey) {
        if (markerKey == null) {
            return;
        }

        BelsatroMapMarkerData data = null;

        List<BelsatroMapMarkerData> list = markerDataList;
        if (list != null) {
            for (BelsatroMapMarkerData item : list) {
                if (item.getKey().equals(markerKey)) {
                    data = item;
                    break;
                }
            }
        }

        if (data != null && markerClickListener != null) {
            markerClickListener.onResult(data);
        }
    }

    /**
     * Returns the last point marker whose tag matches the key. It returns null when the key is
     * null or nothing matches.
     */
    public final j_2 findPointMarkerByKey(String key) {
        if (key == null) {
            return null;
        }

        j_2 result = null;
        for (OverlayEntry entry : overlays) {
            Object o = entry.overlay;
            j_2 marker = o instanceof j_2 ? (j_2) o : null;
            if (marker != null) {
                if (CTextUtils.isSame((String) marker.a(), key)) {
                    result = marker;
                }
            }
        }
        return result;
    }

    /**
     * The marker is looked up before the icon loads, so the new icon goes to the marker present at
     * call time. If none is found, the bitmap is dropped.
     */
    public final void refreshSelectedMarkerIcon() {
        if (selectedMarkerData == null) {
            return;
        }

        j_2 marker = findPointMarkerByKey(selectedMarkerData.getKey());

        BelsatroResultListener<Bitmap> listener = bitmap -> BelsatroWorkService.runOnUiThread(() -> {
            if (bitmap != null && marker != null) {
                marker.c(m3.c_2.b(bitmap));
            }
        });
        MarkerIconLoader loader = new MarkerIconLoader(selectedMarkerData);
        loader.listener = listener;
        loader.load();
    }
}

/*
 * Holds a map's display settings as read from JSON. These are on/off flags for zoom, moving,
 * search, the list, the toolbar and other controls, a zoom range with a start level, and a start
 * mode string. The class has only getters, so the shown code changes these values only through
 * parsing.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * Which map controls are shown and the zoom range.
 */
public class BelsatroMapControlData extends RealmObject {

    /**
     * Like every flag here, a missing JSON key leaves it false, so a setting that the JSON omits
     * counts as off.
     */
    @Expose
    @SerializedName("is_zoom_enabled")
    private boolean isZoomEnabled;

    @Expose
    @SerializedName("is_map_move_enabled")
    private boolean isMapMoveEnabled;

    @Expose
    @SerializedName("is_bottom_drawer")
    private boolean isBottomDrawer;

    @Expose
    @SerializedName("is_search_enabled")
    private boolean isSearchEnabled;

    @Expose
    @SerializedName("is_marker_native_navigation_link")
    private boolean isMarkerNativeNavigationLink;

    @Expose
    @SerializedName("is_native_toolbar")
    private boolean isNativeToolbar;

    @Expose
    @SerializedName("is_map_enabled")
    private boolean isMapEnabled;

    @Expose
    @SerializedName("is_list_enabled")
    private boolean isListEnabled;

    /**
     * zoomMin, zoomMax and zoomStart are taken as given, and a missing key gives 0. Nothing here
     * checks that zoomStart lies between the two bounds or that zoomMin is at most zoomMax.
     */
    @Expose
    @SerializedName("zoom_min")
    private int zoomMin;

    @Expose
    @SerializedName("zoom_max")
    private int zoomMax;

    @Expose
    @SerializedName("zoom_start")
    private int zoomStart;

    /**
     * Kept as the raw string from the JSON, with no check against a fixed set of values.
     */
    @Expose
    @SerializedName("start_mode")
    private String startMode;

    public boolean isZoomEnabled() {
        return isZoomEnabled;
    }

    public boolean isMapMoveEnabled() {
        return isMapMoveEnabled;
    }

    public boolean isBottomDrawer() {
        return isBottomDrawer;
    }

    public boolean isSearchEnabled() {
        return isSearchEnabled;
    }

    public boolean isNativeToolbar() {
        return isNativeToolbar;
    }

    public boolean isMapEnabled() {
        return isMapEnabled;
    }

    public boolean isListEnabled() {
        return isListEnabled;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public int getZoomStart() {
        return zoomStart;
    }

    public String getStartMode() {
        return startMode;
    }

    public boolean getIsMarkerNativeNavigationLink() {
        return isMarkerNativeNavigationLink;
    }
}

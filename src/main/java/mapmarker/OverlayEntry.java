/*
 * Holds one map overlay with its type string; minZoom and maxZoom stay mutable so limits can be
 * set after construction.
 */
package mapmarker;

/**
 * One overlay added to the map (a Marker, Circle, Polygon or Polyline) with its marker type and zoom limits.
 */
public class OverlayEntry {
    public final String type;
    public final Object overlay;
    public int minZoom;
    public int maxZoom;

    public OverlayEntry(String type, Object overlay) {
        this.type = type;
        this.overlay = overlay;
    }
}

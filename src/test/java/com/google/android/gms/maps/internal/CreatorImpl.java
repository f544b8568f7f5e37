/*
 * Answers the maps library's interface lookup with reflective proxies. The creator proxy tells its
 * methods apart by return type and hands out a view delegate for a new Surface, a camera-update
 * factory, or an icon factory. Camera updates travel as wrapped UnaryOperator values that
 * moveCamera applies to the current position. Surface, a FrameLayout, keeps the camera, the zoom
 * limits, the listeners under their setter names and a list of Overlay objects. Each overlay owns
 * a TextView label placed at its first point, plus a proxy that maps the model class's member
 * names to actions through OVERLAY_MEMBERS. Shapes are projected with Web Mercator around the
 * camera target, and taps reach the program's listeners through call, which finds their zzb method
 * by reflection.
 */
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Binder;
import android.os.IInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stands in for the maps module of Google Play services, the part of the phone (the host here) that
 * draws Google's maps: the maps library (play-services-maps, used for real) loads this class by name
 * from the Play services package and talks to it through its delegate interfaces. No renderer is
 * rebuilt and no tiles are drawn: a plain surface keeps the camera moves, the markers and the shapes
 * that the program asks for, draws the shapes in their colours, shows each marker (its icon) and shape
 * at its place under a label of its tag (what the program knows it by), and hands taps on them back to
 * the program's listeners as the real map does.
 */
public class CreatorImpl extends Binder {

    /** What a delegate does with a call that the map needs; any other call does nothing. */
    interface Calls {
        /**
         * Gives the value for the called method or null; delegate turns a null into the zero of a
         * primitive return type.
         */
        Object call(Method method, Object[] args) throws Exception;
    }

    /**
     * The members of the delegates behind Marker, Circle, Polygon and Polyline (their names in this
     * build of the library, as the model classes call them), by what they do.
     */
    static final Map<Class<?>, String> OVERLAY_MEMBERS = Map.of(
            com.google.android.gms.internal.maps.zzx.class, "zzh=getTag zzx=setTag zzs=setIcon zzz=setVisible zzn=remove",
            com.google.android.gms.internal.maps.zzl.class, "zzj=getTag zzv=setTag zzw=setVisible zzp=setClickable zzn=remove",
            com.google.android.gms.internal.maps.zzaa.class, "zzj=getTag zzy=setTag zzz=setVisible zzp=setClickable zzo=remove",
            com.google.android.gms.internal.maps.zzad.class, "zzi=getTag zzx=setTag zzy=setVisible zzp=setClickable zzo=remove");

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Every descriptor gets the same proxy, cast as zzf, whatever interface was asked for.
        return delegate(zzf.class, (method, args) -> {
            // The creator's methods are told apart by return type, so renamed members still reach
            // the right branch.
            Class<?> type = method.getReturnType();
            if (type == IMapViewDelegate.class) {
                // args[0] is the wrapped Context and args[1] the options; every such call makes a
                // new Surface with its own camera and overlays.
                return new Surface((Context) ObjectWrapper.unwrap((IObjectWrapper) args[0]), (GoogleMapOptions) args[1]).viewDelegate;
            }
            if (type == ICameraUpdateFactoryDelegate.class) return delegate(type, CreatorImpl::cameraUpdate);
            // BitmapDescriptorFactory: an icon is the bitmap given, or nothing for the default marker
            if (type == com.google.android.gms.internal.maps.zzi.class) {
                // Java passes null args to a proxy method with no parameters, so a parameterless
                // factory call wraps null, which means the default marker.
                return delegate(type, (m, a) -> ObjectWrapper.wrap(a == null ? null : a[0]));
            }
            // Other factory types come back null.
            return null;
        });
    }

    /**
     * Returns a wrapped function from the current camera to the new one. Only newLatLngZoom is
     * supported: it takes the new target and zoom, e.g. (52, 13) at 12, and keeps the old tilt and
     * bearing.
     */
    static Object cameraUpdate(Method method, Object[] args) {
        UnaryOperator<CameraPosition> update;
        switch (method.getName()) {
            case "newLatLngZoom":
                update = camera -> new CameraPosition((LatLng) args[0], (Float) args[1], camera.tilt, camera.bearing);
                break;
            default:
                // Any other camera update throws, so an update the map can't apply doesn't go
                // unnoticed.
                throw new UnsupportedOperationException(method.getName() + " is not kept by the map stand-in");
        }
        return ObjectWrapper.wrap(update);
    }

    /** A delegate of that interface whose calls go to {@code calls}; primitives default to 0 or false. */
    static <T> T delegate(Class<T> type, Calls calls) {
        // The proxy is defined in the interface's own class loader, so the library can cast it to
        // that interface.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    // Only Object's own equals, hashCode and toString are answered by identity;
                    // interface methods with the same names fall through to calls.
                    if (method.getDeclaringClass() == Object.class) return proxy == args[0];
                    break;
                case "hashCode":
                    if (method.getDeclaringClass() == Object.class) return System.identityHashCode(proxy);
                    break;
                case "toString":
                    if (method.getDeclaringClass() == Object.class) return type.getSimpleName() + " stand-in";
                    break;
                case "asBinder":
                    // asBinder answers null because every call here is local and in-process.
                    return null;
            }
            Object result = calls.call(method, args);
            Class<?> returns = method.getReturnType();
            // A proxy that returns null for a primitive return type throws NullPointerException. A
            // one-element array of that type holds its zero value (0, 0f or false), and that is
            // returned instead.
            if (result == null && returns.isPrimitive() && returns != void.class) {
                return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returns, 1), 0);
            }
            return result;
        }));
    }

    /** Calls the one method (zzb) of a listener or callback that the library handed over. */
    static void call(Object listener, Object... args) {
        // A listener that was never set is skipped, so taps and idle events without a listener do
        // nothing.
        if (listener == null) return;
        for (Method method : listener.getClass().getMethods()) {
            // Takes the first public zzb whose parameter count matches; getMethods includes
            // inherited public methods.
            if (method.getName().equals("zzb") && method.getParameterCount() == args.length) {
                try {
                    // Made accessible so the invoke works even when the listener's class itself
                    // isn't public.
                    method.setAccessible(true);
                    method.invoke(listener, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        // No zzb with that many parameters means the listener can't be called, and the surface
        // throws.
        throw new IllegalStateException("no callback in " + listener);
    }

    /** The map's view, its map and everything on it. */
    static class Surface extends FrameLayout {

        final IMapViewDelegate viewDelegate;
        final IGoogleMapDelegate map;
        /**
         * Keyed by the setter's name, e.g. "setOnMarkerClickListener"; setting a listener again
         * replaces the old one.
         */
        final Map<String, Object> listeners = new HashMap<>();
        final List<Overlay> overlays = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        CameraPosition camera;
        /**
         * Zoom is clamped to 2..21 on every camera move until the preference setters change the
         * limits.
         */
        float minZoom = 2;
        float maxZoom = 21;

        Surface(Context context, GoogleMapOptions options) {
            super(context);
            // The background is one flat colour. setWillNotDraw(false) is needed because a
            // FrameLayout otherwise skips onDraw, and then no shapes would appear.
            setBackgroundColor(0xFFE4EDDC);
            setWillNotDraw(false);
            // Without a camera in the options, the map starts at 0,0 at the lowest zoom.
            camera = options != null && options.getCamera() != null ? options.getCamera() : new CameraPosition(new LatLng(0, 0), minZoom, 0, 0);
            // A tap on the bare surface reports the camera target, not the tapped point.
            setOnClickListener(v -> call(listeners.get("setOnMapClickListener"), camera.target));
            map = delegate(IGoogleMapDelegate.class, this::onMapCall);
            viewDelegate = delegate(IMapViewDelegate.class, (method, args) -> {
                switch (method.getName()) {
                    case "getView":
                        return ObjectWrapper.wrap(this);
                    case "getMap":
                        return map;
                    case "getMapAsync":
                        // The map callback is posted, so it runs on a later pass of the main
                        // looper, not inside getMapAsync.
                        post(() -> call(args[0], map));
                        return null;
                    default:
                        return null;
                }
            });
        }

        Object onMapCall(Method method, Object[] args) {
            String name = method.getName();
            // Every setOn… call is stored under its name, so adding a listener type needs no code
            // change.
            if (name.startsWith("setOn")) {
                listeners.put(name, args[0]);
                return null;
            }
            switch (name) {
                case "getCameraPosition":
                    return camera;
                case "moveCamera":
                case "animateCamera":
                    @SuppressWarnings("unchecked")
                    CameraPosition moved = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(camera);
                    // Zoom is clamped, e.g. 25 becomes 21. A limit set later doesn't re-clamp the
                    // current camera until the next move.
                    camera = new CameraPosition(moved.target, Math.max(minZoom, Math.min(maxZoom, moved.zoom)), moved.tilt, moved.bearing);
                    // Relayout moves the labels to their new spots and invalidate redraws the
                    // shapes.
                    requestLayout();
                    invalidate();
                    // The idle listener runs after the move, on a later looper pass.
                    post(() -> call(listeners.get("setOnCameraIdleListener")));
                    return null;
                case "setMinZoomPreference":
                    minZoom = (Float) args[0];
                    return null;
                case "setMaxZoomPreference":
                    maxZoom = (Float) args[0];
                    return null;
                case "getUiSettings":
                    // gestures and buttons: nothing here takes them
                    return delegate(IUiSettingsDelegate.class, (m, a) -> null);
                case "addMarker":
                    MarkerOptions marker = (MarkerOptions) args[0];
                    // Markers are always clickable. Their icon is the object inside the wrapped
                    // descriptor, or null for the default pin.
                    return add(new Overlay(com.google.android.gms.internal.maps.zzx.class, "setOnMarkerClickListener",
                            List.of(marker.getPosition()), marker.isVisible(), true,
                            marker.getIcon() == null ? null : ObjectWrapper.unwrap(marker.getIcon().zza())));
                case "addCircle":
                    CircleOptions circle = (CircleOptions) args[0];
                    Overlay round = new Overlay(com.google.android.gms.internal.maps.zzl.class, "setOnCircleClickListener",
                            List.of(circle.getCenter()), circle.isVisible(), circle.isClickable(), null);
                    // A radius above zero is what makes onDraw draw a circle.
                    round.radius = circle.getRadius();
                    round.fill = circle.getFillColor();
                    round.stroke = circle.getStrokeColor();
                    round.width = circle.getStrokeWidth();
                    return add(round);
                case "addPolygon":
                    PolygonOptions polygon = (PolygonOptions) args[0];
                    Overlay area = new Overlay(com.google.android.gms.internal.maps.zzaa.class, "setOnPolygonClickListener",
                            polygon.getPoints(), polygon.isVisible(), polygon.isClickable(), null);
                    area.fill = polygon.getFillColor();
                    area.stroke = polygon.getStrokeColor();
                    area.width = polygon.getStrokeWidth();
                    return add(area);
                case "addPolyline":
                    PolylineOptions polyline = (PolylineOptions) args[0];
                    Overlay line = new Overlay(com.google.android.gms.internal.maps.zzad.class, "setOnPolylineClickListener",
                            polyline.getPoints(), polyline.isVisible(), polyline.isClickable(), null);
                    // A polyline gets only a stroke; its fill stays 0, so its path is never closed
                    // or filled.
                    line.stroke = polyline.getColor();
                    line.width = polyline.getWidth();
                    return add(line);
                default:
                    return null;
            }
        }

        Object add(Overlay overlay) {
            overlays.add(overlay);
            // The label is a child view sized to its content, and onLayout positions it.
            addView(overlay.label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            overlay.show();
            // The model class receives this proxy as its delegate.
            return overlay.delegate;
        }

        /** The spot of a place on the surface: Web Mercator at the camera's zoom, the target in the middle. */
        PointF spot(LatLng place) {
            // World width in pixels is 256 × density × 2^zoom, e.g. density 1 at zoom 2 gives
            // 1024. A place 90° east of the target then lies 256 px right of the centre.
            double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
            double x = (place.longitude - camera.target.longitude) / 360 * world;
            // Mercator y grows northward while screen y grows downward, so the place's value is
            // subtracted from the target's.
            double y = (mercator(camera.target.latitude) - mercator(place.latitude)) / (2 * Math.PI) * world;
            return new PointF((float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y));
        }

        static double mercator(double latitude) {
            // Gives 0 at the equator; the value grows without bound toward the poles and is
            // infinite at ±90°.
            return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // each label stands on its place, as a pin does
            for (Overlay overlay : overlays) {
                // Each label's bottom centre sits on the overlay's first point: a marker's
                // position, a circle's centre or the first vertex of a polygon or line.
                PointF at = spot(overlay.points.get(0));
                View label = overlay.label;
                int x = Math.round(at.x - label.getMeasuredWidth() / 2f);
                int y = Math.round(at.y - label.getMeasuredHeight());
                label.layout(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Overlay overlay : overlays) {
                // Markers are drawn by their labels' icons, and hidden overlays are not drawn.
                if (!overlay.visible || overlay.delegateType == com.google.android.gms.internal.maps.zzx.class) continue;
                Path path = new Path();
                // Circles are told apart from polygons and lines by a radius above zero.
                if (overlay.radius > 0) {
                    PointF centre = spot(overlay.points.get(0));
                    // Metres per pixel is the equator length × cos(latitude) / world pixels, e.g.
                    // about 156543 at the equator, zoom 0, density 1.
                    double metresPerPixel = 40_075_016.686 * Math.cos(Math.toRadians(overlay.points.get(0).latitude))
                            / (256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom));
                    path.addCircle(centre.x, centre.y, (float) (overlay.radius / metresPerPixel), Path.Direction.CW);
                } else {
                    for (LatLng point : overlay.points) {
                        PointF at = spot(point);
                        if (path.isEmpty()) path.moveTo(at.x, at.y);
                        else path.lineTo(at.x, at.y);
                    }
                    // Only filled shapes are closed, so lines and unfilled polygons stay open.
                    if (overlay.fill != 0) path.close();
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(overlay.fill);
                // A fill of 0 (fully transparent) skips the fill pass.
                if (overlay.fill != 0) canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(overlay.stroke);
                paint.setStrokeWidth(overlay.width);
                // The stroke is always drawn, after the fill, so it lies on top.
                canvas.drawPath(path, paint);
            }
        }

        /** A marker or shape on the map, with its label; its delegate answers the model class's calls. */
        class Overlay {
            final Class<?> delegateType;
            final String clickSetter;
            final List<LatLng> points;
            final TextView label;
            final Object delegate;
            /**
             * Maps the delegate's method names to actions, e.g. zzh to getTag for markers.
             */
            final Map<String, String> members = new HashMap<>();
            boolean visible;
            boolean clickable;
            /**
             * The tag may be any object, but the label shows it only if it is a String.
             */
            Object tag;
            double radius;
            int fill;
            int stroke;
            float width;

            Overlay(Class<?> delegateType, String clickSetter, List<LatLng> points, boolean visible, boolean clickable, Object icon) {
                this.delegateType = delegateType;
                this.clickSetter = clickSetter;
                // The points are copied, so later changes to the caller's list don't move the
                // overlay.
                this.points = new ArrayList<>(points);
                this.visible = visible;
                this.clickable = clickable;
                // Splits entries such as "zzh=getTag" into name and action.
                for (String member : OVERLAY_MEMBERS.get(delegateType).split(" ")) {
                    members.put(member.split("=")[0], member.split("=")[1]);
                }
                delegate = delegate(delegateType, this::onCall);
                label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Color.BLACK);
                label.setTextSize(12);
                label.setOnClickListener(v -> {
                    // The clickable flag is read at tap time, so setClickable takes effect on
                    // later taps. The listener receives this overlay's delegate.
                    if (this.clickable) call(listeners.get(clickSetter), delegate);
                });
                // Only markers get an icon; setIcon returns at once for shapes.
                setIcon(icon);
            }

            Object onCall(Method method, Object[] args) {
                // Names that aren't mapped become "" and fall to the default branch, which does
                // nothing.
                String member = members.getOrDefault(method.getName(), "");
                switch (member) {
                    case "getTag":
                        return ObjectWrapper.wrap(tag);
                    case "setTag":
                        // Changing the tag refreshes the label text at once.
                        tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        show();
                        return null;
                    case "setIcon":
                        setIcon(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                        return null;
                    case "setVisible":
                        visible = (Boolean) args[0];
                        show();
                        return null;
                    case "setClickable":
                        clickable = (Boolean) args[0];
                        return null;
                    case "remove":
                        remove();
                        return null;
                    default:
                        return null;
                }
            }

            /** A marker's icon: the bitmap given, else the default pin, a solid red dot. */
            void setIcon(Object icon) {
                if (delegateType != com.google.android.gms.internal.maps.zzx.class) return;
                // The icon is a 24 dp square, e.g. 72 px at density 3.
                int size = Math.round(24 * getResources().getDisplayMetrics().density);
                Drawable drawable;
                if (icon instanceof Bitmap) {
                    drawable = new BitmapDrawable(getResources(), (Bitmap) icon);
                } else {
                    ShapeDrawable pin = new ShapeDrawable(new OvalShape());
                    pin.getPaint().setColor(0xFFE60000);
                    drawable = pin;
                }
                drawable.setBounds(0, 0, size, size);
                // The icon is set as the bottom drawable, below the text, so its lower edge lands
                // on the place's spot.
                label.setCompoundDrawables(null, null, null, drawable);
            }

            void show() {
                // A null or non-String tag shows no text, leaving only the icon.
                label.setText(tag instanceof String ? (String) tag : "");
                // A hidden overlay's label is GONE, so it takes no taps.
                label.setVisibility(visible ? VISIBLE : GONE);
                requestLayout();
                invalidate();
            }

            void remove() {
                // After removal, the overlay is left out of layout and drawing, and its label can
                // no longer be tapped.
                overlays.remove(this);
                removeView(label);
                invalidate();
            }
        }
    }
}

// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.logo.Logo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and objects; moves are immediate and tell the camera listeners. Screen and map
 * meet through Web Mercator with 256 px tiles, the camera target at the view's centre.
 */
public final class Map {
    public interface CameraCallback { void onMoveFinished(boolean completed); }

    private final View view;
    private final Logo logo = new Logo();
    private final MapObjectCollection objects = new MapObjectCollection();
    private final List<CameraListener> cameraListeners = new ArrayList<CameraListener>();
    private final List<InputListener> inputListeners = new ArrayList<InputListener>();
    private CameraPosition camera = new CameraPosition(new Point(0, 0), 1, 0, 0);
    private boolean rotate = true;

    public Map(View view) { this.view = view; }

    public Logo getLogo() { return logo; }
    public MapObjectCollection getMapObjects() { return objects; }
    public CameraPosition getCameraPosition() { return camera; }
    /**
     * The flag is only stored: this stub has no gestures, so it changes nothing, while in MapKit
     * it turns rotate gestures on or off.
     */
    public void setRotateGesturesEnabled(boolean value) { rotate = value; }
    public void addCameraListener(CameraListener l) { cameraListeners.add(l); }
    public void addInputListener(InputListener l) { inputListeners.add(l); }

    public void move(CameraPosition position) { move(position, null, null); }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        camera = position;
        for (CameraListener l : new ArrayList<CameraListener>(cameraListeners)) {
            // Every change is reported once, with APPLICATION and finished true, whereas MapKit
            // also reports gesture moves and gives intermediate positions with finished false
            // during animated moves.
            l.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
        }
        // The callback always gets true here, whereas MapKit passes false when the move is
        // interrupted.
        if (callback != null) callback.onMoveFinished(true);
    }

    /** The centre of the geometry's bounds, at the largest zoom that shows them whole. */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox b = geometry.getBounds();
        double w = x(b.getNorthEast().getLongitude()) - x(b.getSouthWest().getLongitude());
        double h = y(b.getSouthWest().getLatitude()) - y(b.getNorthEast().getLatitude());
        double fit = Math.min(width() / Math.max(w, 1e-12), height() / Math.max(h, 1e-12)) / 256;
        float zoom = (float) Math.max(0, Math.min(21, Math.log(fit) / Math.log(2)));
        double cx = (x(b.getSouthWest().getLongitude()) + x(b.getNorthEast().getLongitude())) / 2;
        double cy = (y(b.getSouthWest().getLatitude()) + y(b.getNorthEast().getLatitude())) / 2;
        return new CameraPosition(point(cx, cy), zoom, 0, 0);
    }

    /** A tap at view pixel (px, py): the topmost placemark within 24 px that takes it, else onMapTap. */
    public void tap(float px, float py) {
        double scale = 256 * Math.pow(2, camera.getZoom());
        Point at = point(x(camera.getTarget().getLongitude()) + (px - width() / 2) / scale,
            y(camera.getTarget().getLatitude()) + (py - height() / 2) / scale);
        List<MapObject> hits = new ArrayList<MapObject>(objects.objects);
        hits.sort((a, c) -> Float.compare(c.getZIndex(), a.getZIndex()));
        for (MapObject o : hits) {
            if (!(o instanceof PlacemarkMapObject) || ((PlacemarkMapObject) o).getGeometry() == null) continue;
            Point g = ((PlacemarkMapObject) o).getGeometry();
            double dx = (x(g.getLongitude()) - x(at.getLongitude())) * scale;
            double dy = (y(g.getLatitude()) - y(at.getLatitude())) * scale;
            if (Math.hypot(dx, dy) > 24) continue;
            for (MapObjectTapListener l : ((PlacemarkMapObject) o).tapListeners) {
                if (l.onMapObjectTap(o, at)) return;
            }
        }
        for (InputListener l : new ArrayList<InputListener>(inputListeners)) l.onMapTap(this, at);
    }

    private double width() { return Math.max(view.getWidth(), 1); }
    private double height() { return Math.max(view.getHeight(), 1); }

    private static double x(double lon) { return (lon + 180) / 360; }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static Point point(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new Point(lat, x * 360 - 180);
    }
}

// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.geometry;

/** The stand-in keeps only the bounds of a geometry. */
public final class Geometry {
    private final BoundingBox bounds;

    private Geometry(BoundingBox bounds) { this.bounds = bounds; }

    public static Geometry fromBoundingBox(BoundingBox box) { return new Geometry(box); }

    public static Geometry fromPolyline(Polyline line) {
        double s = 90, w = 180, n = -90, e = -180;
        for (Point p : line.getPoints()) {
            s = Math.min(s, p.getLatitude()); n = Math.max(n, p.getLatitude());
            w = Math.min(w, p.getLongitude()); e = Math.max(e, p.getLongitude());
        }
        return new Geometry(new BoundingBox(new Point(s, w), new Point(n, e)));
    }

    public BoundingBox getBounds() { return bounds; }
}

// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.geometry;

import java.util.List;

public final class Polyline {
    private final List<Point> points;

    public Polyline(List<Point> points) { this.points = points; }
    public List<Point> getPoints() { return points; }
}

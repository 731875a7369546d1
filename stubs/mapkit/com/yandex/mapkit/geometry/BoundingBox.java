// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.geometry;

public final class BoundingBox {
    private final Point southWest, northEast;

    public BoundingBox(Point southWest, Point northEast) { this.southWest = southWest; this.northEast = northEast; }
    public Point getSouthWest() { return southWest; }
    public Point getNorthEast() { return northEast; }
}

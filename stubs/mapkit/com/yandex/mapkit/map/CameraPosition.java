// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public final class CameraPosition {
    private final Point target;
    private final float zoom, azimuth, tilt;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target; this.zoom = zoom; this.azimuth = azimuth; this.tilt = tilt;
    }
    public Point getTarget() { return target; }
    public float getZoom() { return zoom; }
    public float getAzimuth() { return azimuth; }
    public float getTilt() { return tilt; }
}

// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.Point;

public final class RequestPoint {
    private final Point point;
    private final RequestPointType type;

    public RequestPoint(Point point, RequestPointType type, String context, String arrival, String level) {
        this.point = point; this.type = type;
    }
    public Point getPoint() { return point; }
    public RequestPointType getType() { return type; }
}

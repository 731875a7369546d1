// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.navigation.JamSegment;

import java.util.Collections;
import java.util.List;

public final class DrivingRoute {
    private final Polyline geometry;
    private final List<JamSegment> jams;
    private final DrivingRouteMetadata metadata;

    DrivingRoute(Polyline geometry, List<JamSegment> jams, DrivingRouteMetadata metadata) {
        this.geometry = geometry; this.jams = jams; this.metadata = metadata;
    }
    public Polyline getGeometry() { return geometry; }
    public List<JamSegment> getJamSegments() { return jams; }
    /**
     * Events, traffic lights and speed limits are always empty in this stub, whereas a MapKit
     * route reports those found along it.
     */
    public List<Event> getEvents() { return Collections.emptyList(); }
    public List<Point> getTrafficLights() { return Collections.emptyList(); }
    public List<Point> getSpeedLimits() { return Collections.emptyList(); }
    public DrivingRouteMetadata getMetadata() { return metadata; }
}

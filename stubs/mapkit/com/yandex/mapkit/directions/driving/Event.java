// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.road_events.EventTag;

import java.util.List;

/** A road event on a route; the stand-in's routes carry none. */
public final class Event {
    private final List<EventTag> tags;
    private final Point location;
    private final Float speedLimit;

    Event(List<EventTag> tags, Point location, Float speedLimit) {
        this.tags = tags; this.location = location; this.speedLimit = speedLimit;
    }
    public List<EventTag> getTags() { return tags; }
    public Point getLocation() { return location; }
    public Float getSpeedLimit() { return speedLimit; }
}

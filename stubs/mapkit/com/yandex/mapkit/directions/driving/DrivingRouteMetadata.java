// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

public final class DrivingRouteMetadata {
    private final Weight weight;

    DrivingRouteMetadata(Weight weight) { this.weight = weight; }
    public Weight getWeight() { return weight; }
}

// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

public final class DrivingOptions {
    private Integer routesCount;

    public DrivingOptions setRoutesCount(Integer count) { routesCount = count; return this; }
    public Integer getRoutesCount() { return routesCount; }
}

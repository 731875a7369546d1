// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

import java.util.List;

public final class DrivingSession {
    public interface DrivingRouteListener {
        void onDrivingRoutes(List<DrivingRoute> routes);
        void onDrivingRoutesError(com.yandex.runtime.Error error);
    }

    volatile boolean cancelled;

    public void cancel() { cancelled = true; }
}

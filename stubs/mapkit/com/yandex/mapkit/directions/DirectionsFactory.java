// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions;

import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;

public final class DirectionsFactory {
    private static final DirectionsFactory INSTANCE = new DirectionsFactory();

    public static DirectionsFactory getInstance() { return INSTANCE; }
    public DrivingRouter createDrivingRouter(DrivingRouterType type) { return new DrivingRouter(); }
}
